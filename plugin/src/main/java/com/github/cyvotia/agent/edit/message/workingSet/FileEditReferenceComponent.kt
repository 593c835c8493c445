/*
 * Builds a clickable reference to a file, optionally to a line range. The file is resolved off the
 * UI thread and its icon is read under a read action before the component is created on the EDT.
 * The function returns null when the project is disposed or the URI resolves to no file. A click
 * opens the file at the range's first line. The component's content is replaced by a warning when
 * the file is gone or opening throws.
 */
package com.github.cyvotia.agent.edit.message.workingSet

import com.github.cyvotia.edit.message.workingSet.FileEditReference
import com.github.cyvotia.edit.message.workingSet.FileEditReferenceRange
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import javax.swing.Icon
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FileEditReferenceComponent(project: Project, reference: FileEditReference): EditReferenceComponent? {
    if (project.isDisposed) return null
    val file = reference.toVirtualFile() ?: return null
    val icon = file.getIcon(project)
    val fileName = file.name
    val text = reference.text(fileName)
    return withContext(Dispatchers.EDT) {
        EditReferenceComponent(icon, text) { component ->
            runOnEdt {
                // Existence is checked at click time, since the file may have been deleted after
                // the component was built.
                if (!file.exists()) {
                    component.setMissingReference()
                    return@runOnEdt
                }
                try {
                    FileEditorManager.getInstance(project).openEditor(referenceFileDescriptor(project, file, reference.range), true)
                } catch (e: Throwable) {
                    component.setMissingReference()
                }
            }
        }
    }
}

private suspend fun FileEditReference.toVirtualFile(): VirtualFile? =
    withContext(Dispatchers.Default) {
        uri.toVirtualFileByUrlOrNull()
    }

private suspend fun VirtualFile.getIcon(project: Project): Icon =
    readAction {
        val psiFile = PsiManager.getInstance(project).findFile(this)
        // Prefers the PSI file's icon, then the file type's icon, then a plain text icon.
        return@readAction psiFile?.getIcon(0) ?: fileType.icon ?: AllIcons.FileTypes.Text
    }

private fun FileEditReference.text(fileName: String): String {
    val range = this.range ?: return fileName
    // Stored lines are zero-based but shown one-based: startLine 4 and endLine 9 give "Foo.kt
    // [5:10]".
    return "$fileName [${range.startLine + 1}:${range.endLine + 1}]"
}

private fun referenceFileDescriptor(project: Project, file: VirtualFile, range: FileEditReferenceRange?): OpenFileDescriptor =
    OpenFileDescriptor(project, file, range?.startLine ?: 0, 0)

private fun EditReferenceComponent.setMissingReference() {
    removeAll()
    add(JLabel(AllIcons.General.Warning))
    val label = JLabel("(Missing) Missing reference")
    label.foreground = Style.Colors.SECONDARY_TEXT
    add(label)
    update()
}

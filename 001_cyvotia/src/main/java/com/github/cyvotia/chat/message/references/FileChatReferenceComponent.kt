/*
 * Builds a clickable chat row for a file reference: it resolves the reference's URI to a virtual
 * file, chooses an icon and a label, and on click opens the file in an editor at the range's start
 * line. The URI lookup and the icon read action are suspend calls run inside runBlocking, so the
 * builder holds its caller until both finish. The click handler runs on the EDT and replaces the
 * row's contents with a warning when the file is gone or opening it throws.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import javax.swing.Icon
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun FileChatReferenceComponent(project: Project, reference: FileChatReference): ChatReferenceComponent? {
    // Check if the project is disposed before proceeding
    @Suppress("UnstableApiUsage")
    if (project.isDisposed) {
        // Return null if the project is disposed
        return null
    }

    // Yields null when the URI resolves to no file, so no row is built.
    return runBlocking {
        val file = reference.toVirtualFile() ?: return@runBlocking null

        ChatReferenceComponent(
            getIcon(file, project),
            text(reference, file.name),
        ) { component ->
            runOnEdt {
                // The file can vanish after the row was built, so existence is checked at click
                // time.
                if (!file.exists()) {
                    component.setMissingReference()
                    return@runOnEdt
                }
                try {
                    @Suppress("UnstableApiUsage")
                    FileEditorManager.getInstance(project).openEditor(referenceFileDescriptor(project, file, reference.range), true)
                } catch (e: Throwable) {
                    component.setMissingReference()
                }
            }
        }
    }
}

/**
 * Percent-escapes are decoded before lookup; any exception from decoding or lookup becomes null.
 */
private suspend fun FileChatReference.toVirtualFile(): VirtualFile? = withContext(Dispatchers.Default) {
    try {
        VirtualFileManager.getInstance().findFileByUrl(URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8))
    } catch (e: Throwable) {
        null
    }
}


/**
 * Falls back from the PSI file's icon to the file type's icon, then to a generic one.
 */
private suspend fun getIcon(file: VirtualFile, project: Project): Icon = readAction {
    PsiManager.getInstance(project)
        .findFile(file)?.getIcon(0)
        ?: file.fileType.icon
        ?: AllIcons.FileTypes.Any_type
}

private fun text(reference: FileChatReference, fileName: String): String = if (reference.range == null) fileName else {
    "$fileName [${reference.range.start.line.plus(1)}:${reference.range.end.line.plus(1)}]"
}

@Suppress("UnstableApiUsage")
internal fun referenceFileDescriptor(project: Project, file: VirtualFile, range: FileChatReferenceRange?) = OpenFileDescriptor(
    project, file, range?.start?.line ?: 0, 0,
)

internal fun ChatReferenceComponent.setMissingReference() {
    removeAll()
    add(JLabel(AllIcons.General.Warning))
    add(JLabel("(Missing) Missing reference").apply {
        foreground = Style.Colors.SECONDARY_TEXT
    })
    update()
}

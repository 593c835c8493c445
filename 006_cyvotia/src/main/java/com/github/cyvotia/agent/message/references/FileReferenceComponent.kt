package com.github.cyvotia.agent.message.references

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.message.references.FileChatReference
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.event.MouseEvent
import javax.swing.JLabel

/**
 * UI component for displaying a file reference in a chat message.
 *
 * Icon is loaded asynchronously in a read action and applied on the EDT.
 */
class FileReferenceComponent(
    private val project: Project,
    private val file: VirtualFile,
    private val line: Int?,
    private val character: Int?,
) : AbstractReferenceComponent(
    icon = file.fileType.icon ?: AllIcons.FileTypes.Any_type,
    text = file.name
) {

    init {
        initialize()
        loadIconAsync()
    }

    /**
     * Load the PSI file icon asynchronously and apply it on the EDT.
     */
    private fun loadIconAsync() {
        // Without a plugin coroutine scope, the file-type icon passed to the constructor stays in
        // place.
        val coroutineScope = CopilotPluginService.getCoroutineScope(project) ?: return

        coroutineScope.launch {
            // PSI lookup needs read access; with no PSI file or no icon, the file-type icon is
            // kept.
            val icon = readAction {
                PsiManager.getInstance(project).findFile(file)?.getIcon(0)
            } ?: return@launch

            withContext(Dispatchers.EDT) {
                iconLabel.icon = icon
            }
        }
    }

    override fun mouseClicked(e: MouseEvent) {
        runOnEdt {
            // The file may have been deleted since the message was shown; the component then turns
            // into a warning instead of opening.
            if (!file.exists()) {
                setMissingReference()
                return@runOnEdt
            }

            try {
                // A reference without a range opens at line 0, column 0.
                val descriptor = OpenFileDescriptor(project, file, line ?: 0, character ?: 0)
                // Any failure while opening, including a null result rejected by !!, ends in the
                // missing-reference view.
                FileEditorManager.getInstance(project).openEditor(descriptor, true)!!
            } catch (_: Throwable) {
                setMissingReference()
            }
        }
    }

    private fun setMissingReference() {
        // Replaces the icon and name labels, and nothing here restores them if the file comes
        // back.
        removeAll()
        add(JLabel(AllIcons.General.Warning).apply {
            isFocusable = false
        })
        add(JLabel("(Missing) Missing reference").apply {
            isFocusable = false
            foreground = Style.Colors.SECONDARY_TEXT
        })
        update()
    }

    companion object {
        /**
         * Creates a FileReferenceComponent from a ChatReference.
         *
         * @param reference ChatReference of type File
         * @return FileReferenceComponent instance, or null if the URI can't be resolved to a file
         */
        fun from(project: Project, reference: FileChatReference): FileReferenceComponent? {
            // Null makes the list panel skip this reference.
            val file = toVirtualFileByUrlOrNull(reference.uri) ?: return null
            val line = reference.range?.start?.line
            val character = reference.range?.start?.character
            return FileReferenceComponent(project, file, line, character)
        }
    }

}

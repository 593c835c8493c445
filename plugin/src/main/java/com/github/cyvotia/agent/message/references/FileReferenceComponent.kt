/*
 * Shows a file as a reference row titled by its bare name and opens it in the editor when clicked,
 * at the reference's start position if it had a range. Unlike the code-selection row, it accepts
 * references without a range. A failure to open replaces its content with a warning.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.awt.event.MouseEvent

import javax.swing.JLabel

class FileReferenceComponent(
    private val project: Project,
    private val file: VirtualFile,
    private val line: Int?,
    private val character: Int?,
) : AbstractReferenceComponent(file.getIcon(project), file.name) {

    companion object {
        fun from(project: Project, reference: FileChatReference): FileReferenceComponent? {
            val file = reference.uri.toVirtualFileByUrlOrNull() ?: return null
            val line = reference.range?.start?.line
            val character = reference.range?.start?.character
            return FileReferenceComponent(project, file, line, character)
        }
    }

    init {
        initialize()
    }

    /**
     * A file deleted since the row was built, or any exception while opening, leads to the
     * missing-reference state.
     */
    override fun mouseClicked(e: MouseEvent) = runOnEdt {
        if (!file.exists()) return@runOnEdt setMissingReference()
        runCatching {
            FileEditorManager.getInstance(project).openEditor(
                OpenFileDescriptor(project, file, line ?: 0, character ?: 0), true
            )!!
        }.onFailure {
            setMissingReference()
        }
    }

    private fun setMissingReference() {
        removeAll()
        add(JLabel(AllIcons.General.Warning).apply { isFocusable = false })
        add(JLabel("(Missing) Missing reference").apply {
            isFocusable = false
            foreground = Style.Colors.SECONDARY_TEXT
        })
        update()
    }
}

/*
 * Builds a clickable reference to a line range in a file, titled with the file name and one-based
 * line numbers, that opens the editor at the range start. The factory rejects references without a
 * range or whose URI does not resolve. Any failure when clicking swaps the row's content for a
 * warning.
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

class CodeSelectionReferenceComponent(
    private val project: Project,
    private val file: VirtualFile,
    private val reference: FileChatReference,
) : AbstractReferenceComponent(file.getIcon(project), buildTitle(file, reference)) {

    companion object {
        fun from(project: Project, reference: FileChatReference): CodeSelectionReferenceComponent? {
            reference.range ?: return null
            val file = reference.uri.toVirtualFileByUrlOrNull() ?: return null
            return CodeSelectionReferenceComponent(project, file, reference)
        }

        /**
         * Range lines are zero-based and shown one-based. Start 4 and end 6 give "Main.kt:5-7",
         * while start and end both 4 give "Main.kt:5". The file-name-only fallback is reached only
         * when the constructor is called directly with a range-less reference.
         */
        private fun buildTitle(file: VirtualFile, reference: FileChatReference): String {
            val range = reference.range ?: return file.name

            val startLine = range.start.line + 1
            val endLine = range.end.line + 1

            val lineDisplay = if (startLine == endLine) startLine.toString() else "$startLine-$endLine"

            return "${file.name}:$lineDisplay"
        }
    }

    init {
        initialize()
    }

    /**
     * Opens the file with focus at the range start. A deleted file, a missing range or any
     * exception while opening shows the missing-reference state instead.
     */
    override fun mouseClicked(e: MouseEvent) = runOnEdt {
        if (!file.exists()) return@runOnEdt setMissingReference()
        val range = reference.range ?: return@runOnEdt setMissingReference()
        runCatching {
            FileEditorManager.getInstance(project).openEditor(
                OpenFileDescriptor(project, file, range.start.line, range.start.character),
                true,
            )!!
        }.onFailure {
            setMissingReference()
        }
    }

    /**
     * Drops the icon and title and puts a warning icon and a secondary-colored label in their
     * place.
     */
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

/*
 * Shows a file's name as a clickable label with a hand cursor that opens the file in the project's
 * editor and focuses it. If opening throws, the label logs a warning with the file path and calls
 * onOpenError, which an owner can replace after construction.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

class FileSystemLabel(
    file: VirtualFile,
    project: Project,
    var onOpenError: () -> Unit = {},
    log: Logger = GitHubLogger(FileSystemLabel::class.java)
) : JLabel() {

    init {
        text = file.name
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                try {
                    FileEditorManager.getInstance(project).openFile(file, true)
                } catch (e: ProcessCanceledException) {
                    // Rethrown so that platform cancellation still propagates and is not treated
                    // as a failed open by the general handler below.
                    throw e
                } catch (_: Exception) {
                    log.warn("Unable to open file: ${file.path}")
                    onOpenError()
                }
            }
        })
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
}

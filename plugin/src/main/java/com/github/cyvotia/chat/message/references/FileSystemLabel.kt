package com.github.cyvotia.chat.message.references

import com.intellij.openapi.diagnostic.Logger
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
    var onOpenError: () -> Unit = {}
) : JLabel() {
    init {
        text = file.name
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Opens and focuses the file in the editor on any click, whatever the button or
                // click count.
                // A file that can no longer be opened lets the owner swap the row (onOpenError).
                try {
                    FileEditorManager.getInstance(project).openFile(file, true)
                } catch (e: ProcessCanceledException) {
                    throw e
                } catch (e: Exception) {
                    Logger.getInstance(FileSystemLabel::class.java).warn("Cannot open ${file.path}", e)
                    onOpenError()
                }
            }
        })
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
}

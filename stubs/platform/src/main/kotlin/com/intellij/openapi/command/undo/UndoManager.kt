package com.intellij.openapi.command.undo
// Stand-in for the IntelliJ Platform's UndoManager: this host keeps no undo stack (commands run at once), so nothing can be undone; not the real platform.
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

class UndoManager private constructor() {
    fun isUndoAvailable(editor: FileEditor?): Boolean = false

    fun undo(editor: FileEditor?): Unit = throw UnsupportedOperationException("this host keeps no undo stack")

    companion object {
        private val instance = UndoManager()
        @JvmStatic fun getInstance(project: Project): UndoManager = instance
    }
}

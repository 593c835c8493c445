package com.github.cyvotia.context.action

import com.github.cyvotia.context.group.Action
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * Adds every file open in the project's editors to the context.
 */
class AddAllOpenFiles(private val project: Project) : Action {
    override val displayName = "Add all open files"
    override val icon: Icon = AllIcons.General.Add

    /** Hands each open file to [callback], in tab order. */
    fun handleSelection(callback: (VirtualFile) -> Unit) {
        FileEditorManager.getInstance(project).openFiles.forEach(callback)
    }

    /** The popup's caller adds the files, through [handleSelection] with a callback. */
    override fun handleSelection() = Unit
}

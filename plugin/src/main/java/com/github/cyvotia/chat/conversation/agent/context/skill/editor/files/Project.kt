package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

/**
 * Interface representing the workspace for file management.
 */
interface Project {
    /**
     * Gets the URI of the currently active file in the workspace.
     */
    fun getActiveFileUri(): String?

    /**
     * Gets all currently open files in the workspace.
     */
    fun getAllOpenFiles(): List<EditorFile>

    /**
     * Adds a file event listener to the workspace.
     */
    fun addFileListener(listener: FileListener)
}

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * A project as the metadata scan sees it: its base directory, the file open in its editor, and its file events.
 */
interface Project {
    val name: String
    val baseDir: ProjectFile?
    val currentFile: ProjectFile?

    fun addFileListener(listener: FileListener)
}

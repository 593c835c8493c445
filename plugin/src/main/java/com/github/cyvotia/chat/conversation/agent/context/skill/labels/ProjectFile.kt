package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * A file of the project as the label indicators see it.
 */
interface ProjectFile {
    val name: String
    val extension: String?
    val isDirectory: Boolean

    fun read(): String
}

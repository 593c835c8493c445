package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

/**
 * Represents a position in a file (line and character)
 */
data class FilePosition(
    val line: Int,
    val character: Int
)

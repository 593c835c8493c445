package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

/**
 * Position within a file as line/character.
 */
data class FilePosition(
    val line: Int,
    val character: Int
)

package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

/**
 * Represents a visible range in a file
 */
data class FileVisibleRange(
    val start: FilePosition,
    val end: FilePosition
)

package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

/**
 * Visible text range within a file.
 */
data class FileVisibleRange(
    val start: FilePosition,
    val end: FilePosition
)

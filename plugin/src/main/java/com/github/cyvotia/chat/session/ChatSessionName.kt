package com.github.cyvotia.chat.session

/**
 * A conversation's title and who gave it (the user by renaming, or the assistant's suggestion).
 */
data class ChatSessionName(
    val value: String,
    val source: ChatSessionNameSource
)

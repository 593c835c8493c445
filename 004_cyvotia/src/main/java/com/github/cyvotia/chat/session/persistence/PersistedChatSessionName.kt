package com.github.cyvotia.chat.session.persistence

/**
 * The stored form of a conversation's title and its source.
 */
data class PersistedChatSessionName(
    val value: String,
    val source: PersistedChatSessionNameSource
)

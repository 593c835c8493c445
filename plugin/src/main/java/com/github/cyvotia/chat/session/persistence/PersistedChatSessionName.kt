package com.github.cyvotia.chat.session.persistence

/**
 * The stored form of a conversation's title and its source.
 */
data class PersistedChatSessionName(
    var value: String,
    var source: PersistedChatSessionNameSource
)

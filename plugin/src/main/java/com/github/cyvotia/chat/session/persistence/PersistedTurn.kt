package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.conversation.agent.rpc.message.Step

import kotlinx.datetime.Instant

/**
 * Turns from the builder never set deletedAt, and keep id null unless one was given.
 */
data class PersistedTurn(
    val id: String?,
    val sessionId: String,
    val createdAt: Instant,
    val deletedAt: Instant? = null,
    val request: PersistedMessage,
    val response: PersistedMessage,
    val rating: Int,
    /** The steps the agent reported for the response; kept in memory only. */
    val steps: List<Step> = emptyList(),
)

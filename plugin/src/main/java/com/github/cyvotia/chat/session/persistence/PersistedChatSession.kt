package com.github.cyvotia.chat.session.persistence

import kotlinx.datetime.Instant

/**
 * A conversation as the session store keeps it: its title, owner, times, unsent input and turns.
 */
data class PersistedChatSession(
    val id: String,
    val name: PersistedChatSessionName,
    val projectName: String,
    val user: String,
    val createdAt: Instant,
    val activeAt: Instant,
    val modifiedAt: Instant,
    val client: Client,
    val input: String? = null,
    val turns: List<PersistedTurn> = emptyList()
)

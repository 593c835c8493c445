package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** What is stored of one edit session; its name is null until one is given. */
data class PersistedEditSession(
    val id: String,
    val user: String,
    val name: String? = null,
    val nameSource: PersistedChatSessionNameSource? = null,
    val input: String? = null,
    val createdAt: Instant = Clock.System.now(),
    val modifiedAt: Instant = createdAt,
    val activeAt: Instant = createdAt,
    val turns: List<PersistedEditTurn> = emptyList(),
    val workingSet: List<PersistedWorkingSetItem> = emptyList(),
)

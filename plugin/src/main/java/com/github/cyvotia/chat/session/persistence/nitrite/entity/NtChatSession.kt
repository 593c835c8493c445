/*
 * Maps a conversation between its persisted form and the Nitrite entity kept in the chat-sessions
 * collection. Turns are not part of the entity: writing drops them, and reading takes them as a
 * separate list of NtTurn and attaches them. Times become epoch milliseconds, and the client is
 * flattened into three strings.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import kotlinx.datetime.Instant
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** A classic chat session as the Nitrite store keeps it; times are epoch milliseconds. Its turns are [NtTurn]s. */
@Entity("chat-sessions")
data class NtChatSession(
    @Id var id: String = "",
    var name: NtChatSessionName = NtChatSessionName(),
    var projectName: String = "",
    var user: String? = null,
    var createdAt: Long = 0,
    var activeAt: Long = 0,
    var modifiedAt: Long = 0,
    var editorName: String = "",
    var editorVersion: String = "",
    var editorPluginVersion: String = "",
    var input: String? = null,
)

/**
 * Arguments are positional, so they must follow the entity's constructor order.
 */
fun PersistedChatSession.toNtChatSession() = NtChatSession(
    id, name.toNtChatSessionName(), projectName, user,
    createdAt.toEpochMilliseconds(), activeAt.toEpochMilliseconds(), modifiedAt.toEpochMilliseconds(),
    client.editorName, client.editorVersion, client.editorPluginVersion, input,
)

/**
 * Turns are sorted by createdAt ascending, so the order they are stored in does not matter; a null
 * user becomes an empty string.
 */
fun NtChatSession.toPersistedChatSession(turns: List<NtTurn>) = PersistedChatSession(
    id = id,
    name = name.toPersistedChatSessionName(),
    projectName = projectName,
    user = user.orEmpty(),
    createdAt = Instant.fromEpochMilliseconds(createdAt),
    activeAt = Instant.fromEpochMilliseconds(activeAt),
    modifiedAt = Instant.fromEpochMilliseconds(modifiedAt),
    client = Client({ editorName }, { editorVersion }, { editorPluginVersion }),
    input = input,
    turns = turns.sortedBy { it.createdAt }.map { it.toPersistedTurn() },
)

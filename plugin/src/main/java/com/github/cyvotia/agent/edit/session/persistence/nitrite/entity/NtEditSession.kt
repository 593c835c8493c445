/*
 * Maps edit sessions between the domain model and the Nitrite entity in the edit-sessions
 * collection. Turns and working-set items are stored as their own entities, so
 * toPersistedEditSession takes them as arguments and rebuilds the full session.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import kotlinx.datetime.Instant
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** An edit session as the Nitrite store keeps it; times are epoch milliseconds. */
@Entity("edit-sessions")
data class NtEditSession(
    @Id var id: String? = null,
    var user: String = "",
    var name: NtEditSessionName? = null,
    var input: String? = null,
    var createdAt: Long = 0,
    var modifiedAt: Long = 0,
    var activeAt: Long = 0,
)

/**
 * The name and its source go into one NtEditSessionName. A name without a source is stored with an
 * empty source string, and a session with no name stores a null name object.
 */
fun PersistedEditSession.toNtEditSession() = NtEditSession(
    id, user, name?.let { NtEditSessionName(it, nameSource?.value ?: "") }, input,
    createdAt.toEpochMilliseconds(), modifiedAt.toEpochMilliseconds(), activeAt.toEpochMilliseconds(),
)

/**
 * A missing id becomes an empty string. Turns are sorted by creation time, so turns created at 200
 * and 100 ms come back as 100 then 200. Working-set items keep the order they are given.
 */
fun NtEditSession.toPersistedEditSession(turns: List<NtEditTurn>, workingSet: List<NtWorkingSetItem>) = PersistedEditSession(
    id ?: "", user, name?.name, name?.source?.let { PersistedChatSessionNameSource.fromString(it) }, input,
    Instant.fromEpochMilliseconds(createdAt), Instant.fromEpochMilliseconds(modifiedAt), Instant.fromEpochMilliseconds(activeAt),
    turns.sortedBy { it.createdAt }.map { it.toPersistedEditTurn() }, workingSet.map { it.toPersistedWorkingSetItem() },
)

/*
 * Converts stored agent sessions to and from the Nitrite entity in the agent-sessions collection,
 * which holds only the session's own fields: the name is split into its text and its source, and
 * every time is kept in epoch milliseconds. Turns and working-set items live in their own
 * entities, and toPersistedAgentSession joins them back. asPersistedAgentSession instead wraps one
 * entity, so that updates made through it land on that entity.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionName
import kotlinx.datetime.Instant
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** An agent session as the Nitrite store keeps it; times are epoch milliseconds. */
@Entity("agent-sessions")
data class NtAgentSession(
    @Id var id: String? = null,
    var user: String = "",
    var name: String? = null,
    var nameSource: String? = null,
    var input: String? = null,
    var createdAt: Long = 0,
    var modifiedAt: Long = 0,
    var activeAt: Long = 0,
)

/**
 * Turns and working set are not copied, since they are stored as separate entities, and times lose
 * anything below a millisecond.
 */
fun PersistedAgentSession.toNtAgentSession() = NtAgentSession(
    id, user, name?.value, name?.source, input,
    createdAt.toEpochMilliseconds(), modifiedAt.toEpochMilliseconds(), activeAt.toEpochMilliseconds(),
)

/**
 * Turns come back sorted by their creation time, and the name is rebuilt only when its text is
 * stored.
 */
fun NtAgentSession.toPersistedAgentSession(turns: List<NtAgentTurn>, workingSetItems: List<NtAgentWorkingSetItem>) =
    PersistedAgentSession(
        id ?: "", user, name?.let { PersistedAgentSessionName(it, nameSource ?: "") }, input,
        Instant.fromEpochMilliseconds(createdAt), Instant.fromEpochMilliseconds(modifiedAt), Instant.fromEpochMilliseconds(activeAt),
        turns.sortedBy { it.createdAt }.map { it.asPersistedAgentTurn() }, workingSetItems.map { it.toPersistedAgentWorkingSetItem() },
    )

/** A view of the entity: what the caller sets on it is set on the entity. */
fun NtAgentSession.asPersistedAgentSession(): PersistedAgentSession {
    // Captured so that the accessors below read and write the entity, not the anonymous object's
    // own fields.
    val entity = this
    // Id, user and creation time are copied once; turns and working set keep their empty defaults,
    // so this view carries none.
    return object : PersistedAgentSession(id ?: "", user, createdAt = Instant.fromEpochMilliseconds(createdAt)) {
        /**
         * Setting a null name clears both the text and the source on the entity.
         */
        override var name: PersistedAgentSessionName?
            get() = entity.name?.let { PersistedAgentSessionName(it, entity.nameSource ?: "") }
            set(value) { entity.name = value?.value; entity.nameSource = value?.source }
        override var input: String?
            get() = entity.input
            set(value) { entity.input = value }
        override var modifiedAt: Instant
            get() = Instant.fromEpochMilliseconds(entity.modifiedAt)
            set(value) { entity.modifiedAt = value.toEpochMilliseconds() }
        override var activeAt: Instant
            get() = Instant.fromEpochMilliseconds(entity.activeAt)
            set(value) { entity.activeAt = value.toEpochMilliseconds() }
    }
}

package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import kotlinx.datetime.Instant
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** A turn of an agent session as the Nitrite store keeps it; times are epoch milliseconds. */
@Entity("agent-turns")
data class NtAgentTurn(
    @Id var id: String = "",
    var sessionId: String = "",
    var request: String = "",
    var response: String = "",
    var chatMode: String? = null,
    var createdAt: Long = 0,
    var deletedAt: Long? = null,
    var rating: Int = 0,
)

fun PersistedAgentTurn.toNtAgentTurn() =
    NtAgentTurn(id, sessionId, request, response, chatMode, createdAt.toEpochMilliseconds(), deletedAt?.toEpochMilliseconds(), rating)

/** A view of the entity: what the caller sets on it is set on the entity. */
fun NtAgentTurn.asPersistedAgentTurn(): PersistedAgentTurn {
    val entity = this
    return object : PersistedAgentTurn(sessionId, id, request, response, chatMode, Instant.fromEpochMilliseconds(createdAt)) {
        override var response: String
            get() = entity.response
            set(value) { entity.response = value }
        override var deletedAt: Instant?
            get() = entity.deletedAt?.let { Instant.fromEpochMilliseconds(it) }
            set(value) { entity.deletedAt = value?.toEpochMilliseconds() }
        override var rating: Int
            get() = entity.rating
            set(value) { entity.rating = value }
    }
}

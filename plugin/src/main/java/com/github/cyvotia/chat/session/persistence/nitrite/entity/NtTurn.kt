/*
 * Converts a conversation turn to and from the Nitrite entity in the chat-turns collection,
 * turning Instants into epoch milliseconds and back.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedTurn
import kotlinx.datetime.Instant
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** A turn of a classic chat session; times are epoch milliseconds. */
@Entity("chat-turns")
data class NtTurn(
    @Id var id: String = "",
    var sessionId: String = "",
    var createdAt: Long = 0,
    var deletedAt: Long? = null,
    var request: NtMessage = NtMessage(),
    var response: NtMessage = NtMessage(),
    var rating: Int = 0,
)

/**
 * A null id is stored as an empty string; a null deletedAt stays null.
 */
fun PersistedTurn.toNtTurn() = NtTurn(
    id ?: "", sessionId, createdAt.toEpochMilliseconds(), deletedAt?.toEpochMilliseconds(),
    request.toNtMessage(), response.toNtMessage(), rating,
)

/**
 * Each message goes through the NtMessage conversion, so unknown type or status strings in either
 * fall back to the defaults there.
 */
fun NtTurn.toPersistedTurn() = PersistedTurn(
    id = id,
    sessionId = sessionId,
    createdAt = Instant.fromEpochMilliseconds(createdAt),
    deletedAt = deletedAt?.let { Instant.fromEpochMilliseconds(it) },
    request = request.toPersistedMessage(),
    response = response.toPersistedMessage(),
    rating = rating,
)

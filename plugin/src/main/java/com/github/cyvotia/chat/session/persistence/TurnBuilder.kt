/*
 * Collects one session's request, an optional response and a rating (0 unless set), with chained
 * setters. build returns a PersistedTurn only when the request has a turn id and a response was
 * set; otherwise it returns null.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.message.ChatMessage

internal data class TurnBuilder(
    private val sessionId: String,
    private val request: ChatMessage,
) {
    private var response: ChatMessage? = null
    private var rating: Int = 0

    fun response(value: ChatMessage): TurnBuilder {
        this.response = value
        return this
    }

    fun rating(value: Int): TurnBuilder {
        this.rating = value
        return this
    }

    fun build(): PersistedTurn? {
        val turnId = request.turnId ?: return null
        return PersistedTurn(
            id = turnId,
            sessionId = this.sessionId,
            createdAt = request.createdAt,
            request = request.toPersistedMessage(),
            response = response?.toPersistedMessage() ?: return null,
            rating = this.rating,
        )
    }
}

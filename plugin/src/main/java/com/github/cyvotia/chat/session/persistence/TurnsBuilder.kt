package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.message.ChatMessage

/**
 * Pairs a session's messages into turns: each request with the response that follows it. A
 * request without a response, or without a turn id, makes no turn.
 */
internal class TurnsBuilder(private val sessionId: String) {
    private val turns = mutableListOf<PersistedTurn>()
    private var turnBuilder: TurnBuilder? = null

    fun addRequest(message: ChatMessage) {
        turnBuilder = TurnBuilder(sessionId, message)
    }

    fun addResponse(message: ChatMessage) {
        turnBuilder?.response(message)?.rating(message.rating.value)?.build()?.let(turns::add)
        turnBuilder = null
    }

    fun build(): List<PersistedTurn> = turns.toList()
}

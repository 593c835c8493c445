/*
 * Gathers the parts of one chat turn through chained setters and turns them into a PersistedTurn,
 * which build yields only after a response is set.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.conversation.agent.rpc.message.Step

import com.github.cyvotia.chat.utils.getNow
import kotlinx.datetime.Instant

data class PersistedTurnBuilder(
    private var sessionId: String,
    private val request: PersistedMessage
) {
    private var id: String? = null
    private var response: PersistedMessage? = null
    private var rating = 0
    /**
     * A linked map keyed by step id keeps steps in the order they were first reported, even when a
     * later report replaces one.
     */
    private val steps = linkedMapOf<String, Step>()

    // Only the first id assigned is kept
    fun id(value: String) = apply { if (id == null) id = value }
    fun response(value: PersistedMessage) = apply { response = value }
    fun rating(value: Int) = apply { rating = value }
    // A step reported again replaces its earlier state
    fun step(value: Step) = apply { steps[value.id] = value }
    /**
     * Returns null while no response has been set; createdAt defaults to the time of this call.
     */
    fun build(createdAt: Instant = Instant.getNow()) = response?.let {
        PersistedTurn(
            id = id,
            sessionId = sessionId,
            createdAt = createdAt,
            request = request,
            response = it,
            rating = rating,
            steps = steps.values.toList(),
        )
    }
}

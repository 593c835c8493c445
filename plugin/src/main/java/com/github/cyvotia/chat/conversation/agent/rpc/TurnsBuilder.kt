/*
 * Groups a flat run of calls into Turns: a request opens a pending turn, and a response closes it
 * into the list. build also adds a pending turn that never got a response.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

class TurnsBuilder {
    private val turns = mutableListOf<Turn>()
    private var turnBuilder: TurnBuilder? = null

    /**
     * A new request replaces any pending turn that has no response, and that turn is lost.
     */
    fun addRequest(value: Any) {
        turnBuilder = TurnBuilder(value)
    }

    /**
     * If no request is pending, this call does nothing; addResponse does the same.
     */
    fun addAgentSlug(value: String?) {
        turnBuilder?.agentSlug(value)
    }

    fun addResponse(value: String) {
        turnBuilder?.response(value)?.build()?.let {
            turns.add(it)
            turnBuilder = null
        }
    }

    fun build(): MutableList<Turn> {
        turnBuilder?.build()?.let {
            turns.add(it)
        }
        return turns
    }
}

/** The turns the block adds, in order. */
fun turnsBuilder(block: TurnsBuilder.() -> Unit): List<Turn> = TurnsBuilder().apply(block).build()

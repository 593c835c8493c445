/*
 * Groups requests and their responses into Turns in arrival order; build also keeps a trailing
 * request that never got a response.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

internal class TurnsBuilder {
    private val turns = mutableListOf<Turn>()
    private var turnBuilder: TurnBuilder? = null

    fun addRequest(value: String) {
        turnBuilder = TurnBuilder(value)
    }

    fun addResponse(value: String) {
        // Does nothing when no request is pending.
        turnBuilder?.response(value)?.let {
            turns.add(it.build())
            turnBuilder = null
        }
    }

    fun build(): List<Turn> {
        turnBuilder?.let { turns.add(it.build()) }
        return turns
    }

}

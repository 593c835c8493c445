/*
 * Pairs one request with an optional response and builds them into a Turn.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

internal data class TurnBuilder(val request: String) {

    private var response: String? = null

    fun response(value: String) = apply { response = value }

    fun build(): Turn {
        return Turn(request, response)
    }
}

/*
 * Holds a fixed request while the response and agent slug are set one at a time.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

data class TurnBuilder(val request: Any) {
    private var response: String? = null
    private var agentSlug: String? = null

    fun response(value: String) = apply { response = value }
    fun agentSlug(value: String?) = apply { agentSlug = value }
    /**
     * Each call makes a new Turn; any field that was never set stays null.
     */
    fun build() = Turn(
        request = request,
        response = response,
        agentSlug = agentSlug
    )
}

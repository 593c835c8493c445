/*
 * Statuses of an agent response, each with visibility and its allowed transitions.
 */
package com.github.cyvotia.agent.message.contentRender

sealed interface AgentResponseMessageStatusState {
    val isVisible: Boolean

    fun canTransitionTo(state: AgentResponseMessageStatusState): Boolean
}

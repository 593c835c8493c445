package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.session.persistence.PersistedTurnBuilder

/** Records the steps a progress event reports on the turn being built. */
class StepUpdater(private val turnBuilder: PersistedTurnBuilder, private val steps: List<Step>) {
    fun update() {
        steps.forEach { turnBuilder.step(it) }
    }
}

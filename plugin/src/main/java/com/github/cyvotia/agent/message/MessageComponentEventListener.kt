/*
 * Declares a one-callback listener interface and a message-bus topic keyed by that interface's
 * class.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.messageBus.Topic

interface MessageComponentEventListener {
    fun onRetryAfterModelPolicyGain()

    companion object {
        val TOPIC = Topic(MessageComponentEventListener::class.java)
    }
}

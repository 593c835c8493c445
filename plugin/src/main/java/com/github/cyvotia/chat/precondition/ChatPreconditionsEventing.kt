/*
 * Declares the message-bus topic and single-method listener through which ChatPreconditions
 * updates are published and received.
 */
package com.github.cyvotia.chat.precondition

import com.intellij.util.messages.Topic

fun interface ChatPreconditionsEventing {
    fun onPreconditions(preconditions: ChatPreconditions)

    companion object {
        val topic = Topic.create("copilot.chat.preconditions", ChatPreconditionsEventing::class.java)
    }
}

/*
 * Project-level topic on which a chat mode change is announced. The sender publishes with
 * syncPublisher, so every listener has run when the call returns and may have discarded the event.
 */
package com.github.cyvotia.agent.chatMode

import com.intellij.util.messages.Topic

fun interface ChatModeChangeListener {
    fun onChatModeChanged(event: ChatModeChangeEvent)

    companion object {
        @JvmField
        @Topic.ProjectLevel
        val TOPIC: Topic<ChatModeChangeListener> = Topic.create("Copilot chat mode change", ChatModeChangeListener::class.java)
    }
}

/*
 * The plain chat mode change event sent by the mode combo boxes and the mode services.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

data class DefaultChatModeChangeEvent(
    override val newMode: ChatMode,
    override val oldMode: ChatMode,
) : ChatModeChangeEvent {
    @Volatile
    override var discarded: Boolean = false
        private set

    private val discardActions = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    override fun discard() {
        discarded = true
        discardActions.forEach { it() }
    }

    override fun onDiscarded(action: () -> Unit) {
        discardActions.add(action)
    }
}

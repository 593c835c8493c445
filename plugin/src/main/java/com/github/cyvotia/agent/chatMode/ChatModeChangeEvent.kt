/*
 * A change from one chat mode to another. A listener may discard the change; the sender reads
 * discarded after publishing and then keeps the old mode.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

interface ChatModeChangeEvent {
    val newMode: ChatMode
    val oldMode: ChatMode
    val discarded: Boolean

    fun discard()

    /** Runs [action] when the change is discarded later. */
    fun onDiscarded(action: () -> Unit)
}

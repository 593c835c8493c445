package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSession

/**
 * Unlocks the chat of a session.
 */
interface ChatUnlocker {
    /**
     * Unlock the chat of the given session.
     */
    fun unlockChat(chatSession: ChatSession)
}

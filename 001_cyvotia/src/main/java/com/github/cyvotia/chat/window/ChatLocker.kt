package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSession

/**
 * Locks the chat of a session.
 */
interface ChatLocker {
    /**
     * Lock the chat of the given session.
     */
    fun lockChat(chatSession: ChatSession)
}

package com.github.cyvotia.chat.session

/**
 * Told when a chat session is locked while a reply is running.
 */
fun interface ChatLockListener {
    fun onLock(chatSession: ChatSession)
}

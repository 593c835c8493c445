package com.github.cyvotia.chat.session

/**
 * Told when a chat session is unlocked after a reply has ended.
 */
fun interface ChatUnlockListener {
    fun onUnlock(chatSession: ChatSession)
}

/*
 * Works like the lock path, but for unlocking: calling unlockChat on the companion object forwards
 * the session to every ChatUnlockListener on the topic.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.TopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface ChatUnlockListener {

    companion object : TopicRegistrar<ChatUnlockListener>(
        "copilot.chat.unlock",
        ChatUnlockListener::class.java
    ), ChatUnlocker {
        override fun unlockChat(chatSession: ChatSession) {
            // The synchronous publisher calls each subscriber's onChatUnlock on the calling thread
            // before unlockChat returns.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic)
                .onChatUnlock(chatSession)
        }
    }

    /**
     * Handle chat unlock event.
     *
     * @param chatSession chat session being unlocked.
     */
    fun onChatUnlock(chatSession: ChatSession)
}

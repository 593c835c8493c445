/*
 * Publishes chat-lock notifications: the companion object implements ChatLocker by sending the
 * session to every ChatLockListener subscribed to its topic.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.TopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface ChatLockListener {

    companion object : TopicRegistrar<ChatLockListener>(
        "copilot.chat.lock",
        ChatLockListener::class.java
    ), ChatLocker {
        override fun lockChat(chatSession: ChatSession) {
            // syncPublisher on the application message bus delivers synchronously, so all
            // subscribers run before lockChat returns.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic)
                .onChatLock(chatSession)
        }
    }

    fun onChatLock(chatSession: ChatSession)
}

/*
 * Defines the listener told about a chat session controller. Its companion implements the same
 * call and republishes it on the registrar's application-level message bus topic, so the sender
 * does not need the subscribers. syncPublisher calls every subscriber before the call returns.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface ChatSessionCreatedListener {
    companion object :
        AppLevelTopicRegistrar<ChatSessionCreatedListener>(
            topicName = "copilot.chat.session.created",
            clazz = ChatSessionCreatedListener::class.java,
        ),
        SessionCreatedListener {
        override fun onSessionCreated(chatSessionController: ChatSessionController) {
            ApplicationManager.getApplication()
                .messageBus
                .syncPublisher(topic)
                .onSessionCreated(chatSessionController)
        }
    }

    fun onSessionCreated(chatSessionController: ChatSessionController)
}

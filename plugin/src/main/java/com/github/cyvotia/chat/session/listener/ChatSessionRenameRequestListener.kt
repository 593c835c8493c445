/*
 * Carries conversation rename requests across the application's message bus; the companion's
 * method publishes the new name and its source to each subscriber of the topic.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Asks the project's session manager to rename a conversation. Application-wide topic; the
 * companion object publishes on it.
 */
interface ChatSessionRenameRequestListener {
    companion object : AppLevelTopicRegistrar<ChatSessionRenameRequestListener>(
        topicName = "copilot.chat.session.rename.request",
        clazz = ChatSessionRenameRequestListener::class.java,
    ) {
        fun onSessionRenameRequest(project: Project?, chatSession: ChatSession, newName: String, source: ChatSessionNameSource) {
            // Delivered synchronously through syncPublisher, and the name is forwarded exactly as
            // given, with no trimming or empty check here.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
                .onSessionRenameRequest(project, chatSession, newName, source)
        }
    }

    fun onSessionRenameRequest(project: Project?, chatSession: ChatSession, newName: String, source: ChatSessionNameSource)
}

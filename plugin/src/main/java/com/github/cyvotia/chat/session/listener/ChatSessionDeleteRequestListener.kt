/*
 * Carries single-conversation delete requests across the application's message bus: a caller
 * invokes the companion's method, which hands the request to each subscriber of the topic.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Asks the project's session manager to delete one conversation. Application-wide topic; the
 * companion object publishes on it.
 */
interface ChatSessionDeleteRequestListener {
    companion object : AppLevelTopicRegistrar<ChatSessionDeleteRequestListener>(
        topicName = "copilot.chat.session.delete.request",
        clazz = ChatSessionDeleteRequestListener::class.java,
    ) {
        fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) {
            // syncPublisher calls each subscriber before returning; the project is passed on
            // unchanged, null included.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onSessionDeleteRequest(project, chatSession)
        }
    }

    fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession)
}

package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Asks the project's session manager to open a stored conversation. Application-wide topic; the
 * companion object publishes on it.
 */
interface ChatSessionLoadRequestListener {
    companion object : AppLevelTopicRegistrar<ChatSessionLoadRequestListener>(
        topicName = "copilot.chat.session.load.request",
        clazz = ChatSessionLoadRequestListener::class.java,
    ) {
        fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onSessionLoadRequest(project, chatSession)
        }
    }

    fun onSessionLoadRequest(project: Project?, chatSession: ChatSession)
}

package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Asks the project's session manager to delete every conversation. Application-wide topic; the
 * companion object publishes on it.
 */
interface AllChatSessionsDeleteRequestListener {
    companion object : AppLevelTopicRegistrar<AllChatSessionsDeleteRequestListener>(
        topicName = "copilot.chat.session.delete.all.request",
        clazz = AllChatSessionsDeleteRequestListener::class.java,
    ) {
        fun onSessionDeleteRequest(project: Project?) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onSessionDeleteRequest(project)
        }
    }

    fun onSessionDeleteRequest(project: Project?)
}

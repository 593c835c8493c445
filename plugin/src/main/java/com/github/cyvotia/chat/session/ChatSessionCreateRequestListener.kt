/*
 * Defines the listener for requests to start a chat session. Its companion implements the same
 * call, so ChatSessionCreateRequestListener.onSessionCreateRequest(project) publishes the request
 * on the registrar's application-level message bus topic.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface ChatSessionCreateRequestListener {
    companion object :
        AppLevelTopicRegistrar<ChatSessionCreateRequestListener>(
            topicName = "copilot.chat.session.create.request",
            clazz = ChatSessionCreateRequestListener::class.java,
        ),
        SessionCreateRequestListener {
        override fun onSessionCreateRequest(project: Project?) {
            // syncPublisher calls every subscriber on this thread, so they have all acted before
            // this returns.
            ApplicationManager.getApplication()
                .messageBus
                .syncPublisher(topic)
                .onSessionCreateRequest(project)
        }
    }

    fun onSessionCreateRequest(project: Project?)
}

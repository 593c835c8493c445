/*
 * Carries edit-input requests on an application-wide topic registered under
 * "copilot.edit.userMessage". Every subscriber receives every session's requests, so each one has
 * to check the session passed along.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.edit.session.EditSession
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

/** Listener for the requests a user sends in an edit session's input. */
interface EditUserMessageListener {
    companion object : AppLevelTopicRegistrar<EditUserMessageListener>("copilot.edit.userMessage", EditUserMessageListener::class.java) {
        fun onUserMessage(userMessageText: String, session: EditSession, modelId: ModelId?) {
            // syncPublisher delivers the call to the subscribers on the caller's thread before
            // this method returns.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onUserMessage(userMessageText, session, modelId)
        }
    }

    fun onUserMessage(userMessageText: String, session: EditSession, modelId: ModelId?)
}

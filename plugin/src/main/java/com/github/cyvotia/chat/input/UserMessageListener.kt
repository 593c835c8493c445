/*
 * Declares a project-level topic for user chat messages; the companion doubles as a publisher,
 * relaying each message with its session and optional follow-up synchronously to all subscribers
 * on the application message bus.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

internal interface UserMessageListener {
  fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?)

  companion object : ProjectLevelTopicRegistrar<UserMessageListener>(
    "copilot.chat.message",
    UserMessageListener::class.java,
  ), MessageListener {
    // Subscribers run on the caller's thread before this returns.
    override fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?) =
      ApplicationManager.getApplication().messageBus.syncPublisher(topic)
        .onUserMessage(content, chatSession, followUp)
  }
}

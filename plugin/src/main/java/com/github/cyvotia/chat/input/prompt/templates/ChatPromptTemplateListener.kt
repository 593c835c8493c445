/*
 * Declares an application-level topic for prompt template updates; the companion is the publisher
 * that the template service calls, forwarding the id-keyed map synchronously to every subscriber
 * on the application message bus.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

internal fun interface ChatPromptTemplateListener {
  fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>)

  companion object :
    AppLevelTopicRegistrar<ChatPromptTemplateListener>("copilot.chat.prompt.templates", ChatPromptTemplateListener::class.java),
    PromptTemplateListener {
    override fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) {
      // Listeners share this map instance.
      ApplicationManager.getApplication().messageBus.syncPublisher(topic).onPromptTemplates(promptTemplates)
    }
  }
}

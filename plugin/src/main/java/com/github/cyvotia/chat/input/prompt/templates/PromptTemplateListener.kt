/*
 * Callback contract for receiving prompt templates keyed by id.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

internal interface PromptTemplateListener {
  fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>)
}

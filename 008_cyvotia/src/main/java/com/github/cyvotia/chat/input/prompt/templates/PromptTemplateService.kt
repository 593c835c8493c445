/*
 * Caches the agent's prompt templates keyed by id, filling the cache lazily under a lock and
 * optionally filtering the list for the '/' command popup. Init schedules a background load once
 * Copilot reports ready. Each fetch broadcasts its result to app-wide listeners. An empty or
 * failed fetch leaves the cache empty, so the next call fetches again.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PromptTemplateService(private val log: Logger = GitHubLogger(PromptTemplateService::class.java)) {

  private val copilotAgentConversationClient = CopilotAgentConversationClient()
  /**
   * Empty means not loaded yet; replaced wholesale, never mutated in place.
   */
  private var promptTemplates: Map<String, ConversationPromptTemplate> = mutableMapOf()

  init {
    onCopilotReady {
      GlobalScope.launch {
        getPromptTemplates()
      }
    }
  }

  fun getPromptTemplates(filter: String = ""): List<ConversationPromptTemplate> {
    synchronized(this) {
      // The lock stops concurrent callers from fetching twice; a fetch that yields nothing is
      // retried on the next call.
      if (this.promptTemplates.isEmpty()) {
        this.promptTemplates = this.fetchPromptTemplates()
      }
    }

    // Read outside the lock; the reference is swapped only after a full fetch.
    return if (filter.isNotEmpty()) this.promptTemplates.filterCommands(filter) else this.promptTemplates.values.toList()
  }

  fun fetchPromptTemplates(): Map<String, ConversationPromptTemplate> {
    return try {
      val promptTemplates = this.copilotAgentConversationClient.promptTemplates(ConversationTemplatesCommand())
        .blockingGet(60)?.associateBy { promptTemplate -> promptTemplate.id } ?: emptyMap()
      // Listeners hear about every fetch, including empty results.
      ChatPromptTemplateListener.onPromptTemplates(promptTemplates)
      promptTemplates
    } catch (e: Exception) {
      this.log.warn(e)
      emptyMap()
    }
  }

  companion object {
    /**
     * Character that starts a template command in the input.
     */
    const val PROMPT_TEMPLATE_TRIGGER = '/'
  }
}

/*
 * Caches conversation prompt templates keyed by id. They are loaded from the agent conversation
 * client once Copilot is ready, and again on demand whenever the cache is empty. The background
 * load and readers share the map under the instance lock, and each fetch also passes its result to
 * the template listener.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PromptTemplateService(
    private val log: Logger = GitHubLogger(PromptTemplateService::class.java),
) {

    private val copilotAgentConversationClient = CopilotAgentConversationClient()

    private var promptTemplates: Map<String, ConversationPromptTemplate> = mutableMapOf()

    init {
        onCopilotReady { _: GitHubUser ->
            GlobalScope.launch {
                // Holding the instance lock keeps this background load from interleaving with the
                // on-demand fetch in getPromptTemplates.
                synchronized(this@PromptTemplateService) { promptTemplates = fetchPromptTemplates() }
            }
        }
    }

    companion object {
        const val PROMPT_TEMPLATE_TRIGGER = '/'
    }

    fun getPromptTemplates(filter: String = ""): List<ConversationPromptTemplate> {
        synchronized(this) {
            // A failed fetch leaves the map empty, so the next call retries and blocks its caller
            // again.
            if (promptTemplates.isEmpty())
                promptTemplates = fetchPromptTemplates()
        }

        if (filter.isNotEmpty())
            return promptTemplates.filterCommands(filter)

        // If no filter, return all commands
        return promptTemplates.values.toList()
    }

    fun fetchPromptTemplates(): Map<String, ConversationPromptTemplate> {
        try {
            val commands = copilotAgentConversationClient.promptTemplates(ConversationTemplatesCommand()).blockingGet(60)
            // A null reply yields an empty map, and for duplicate ids the last template wins.
            val templates = commands?.associateBy { template -> template.id } ?: emptyMap()
            ChatPromptTemplateListener.Companion.onPromptTemplates(templates)
            return templates
        } catch (e: Exception) {
            log.warn(e)
            return emptyMap()
        }
    }
}

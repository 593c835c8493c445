/*
 * Loads prompt templates from the Copilot agent, caches them by id, and serves them filtered by
 * text and scope. The constructor schedules a prefetch for when Copilot is ready.
 * getPromptTemplates fetches on first use if the cache is still empty. A failed or empty fetch
 * leaves the cache empty, so the next call tries again.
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

class PromptTemplateService(
    private val log: Logger = GitHubLogger(PromptTemplateService::class.java),
    val registerActions: Boolean = false
) {

    private val copilotAgentConversationClient = CopilotAgentConversationClient()

    companion object {
        const val PROMPT_TEMPLATE_TRIGGER = '/'
    }

    private var promptTemplates: Map<String, ConversationPromptTemplate> = mutableMapOf()

    init {
        // Prefetch the templates as soon as Copilot is ready
        onCopilotReady { _ ->
            GlobalScope.launch {
                getPromptTemplates()
            }
        }
    }

    fun getPromptTemplates(
        filter: String = "",
        scopes: List<PromptTemplateScope> = emptyList()
    ): List<ConversationPromptTemplate> {

        // The lock stops the prefetch coroutine and a caller from fetching at the same time. The
        // blocking fetch runs while the lock is held.
        synchronized(this) {
            if (promptTemplates.isEmpty()) {
                promptTemplates = fetchPromptTemplates()
            }
        }

        val values = if (filter.isNotEmpty()) promptTemplates.filterCommands(filter) else promptTemplates.values.toList()

        // An empty scope list keeps every template. Otherwise a template stays if any of its
        // scopes equals a requested templateName; for example, [Editor] keeps a template scoped
        // ["editor", "inline"].
        return values.filter { template ->
            scopes.isEmpty() || template.scopes.any { scope ->
                scopes.map { it.templateName }.contains(scope)
            }
        }
    }

    private fun fetchPromptTemplates(): Map<String, ConversationPromptTemplate> {
        return try {
            val templates = copilotAgentConversationClient.promptTemplates(ConversationTemplatesCommand())
                .blockingGet(60)
                ?.associateBy { it.id } ?: emptyMap()
            // Only services built with registerActions pass the fetched map to
            // ChatPromptTemplateListener.
            if (registerActions) {
                ChatPromptTemplateListener.onPromptTemplates(templates)
            }

            return templates

        } catch (e: Exception) {
            // Errors are logged and become an empty map, which getPromptTemplates treats as not
            // yet fetched.
            log.warn(e)
            return emptyMap()
        }
    }

}

package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import io.ktor.util.collections.ConcurrentMap

/**
 * Service for providing prompt templates to the chat input.
 */
class PromptTemplateServiceCompanion : PromptTemplateService {
    /**
     * Client used to fetch the prompt templates from the Copilot Agent.
     */
    private val copilotAgentConversationClient = CopilotAgentConversationClient()

    /**
     * A map of prompt templates, keyed by their ID.
     */
    private var promptTemplates: ConcurrentMap<String, ConversationPromptTemplate> = ConcurrentMap()

    private val log: Logger = GitHubLogger(PromptTemplateService::class.java)

    init {
        // Fetch the prompt templates from the Copilot Agent once Copilot is ready.
        onCopilotReady {
            promptTemplates = fetchPromptTemplates()
        }
    }

    /**
     * Returns the prompt templates matching the filter and scopes, fetching them first if none are cached.
     */
    override fun getPromptTemplates(
        filter: String,
        scopes: List<PromptTemplateScope>
    ): List<ConversationPromptTemplate> {
        // A failed or not-yet-run startup fetch leaves the cache empty, so this call blocks to
        // fetch again.
        if (promptTemplates.isEmpty()) {
            promptTemplates = fetchPromptTemplates()
        }

        val filteredTemplates = when (filter.isNotEmpty()) {
            false -> promptTemplates.values.toList()
            true -> promptTemplates.filterCommands(filter)
        }

        return filteredTemplates.filter { command ->
            scopes.isEmpty() || command.scopes.any { scope ->
                scopes.map { it.templateName }.contains(scope)
            }
        }
    }

    private fun fetchPromptTemplates(): ConcurrentMap<String, ConversationPromptTemplate> {
        try {
            // Blocks with a timeout of 60. A null reply becomes an empty map, and for duplicate
            // ids the last template wins.
            return (copilotAgentConversationClient.promptTemplates(
                ConversationTemplatesCommand()
            ).blockingGet(60)?.associateByTo(ConcurrentMap()) { it.id } ?: ConcurrentMap())
                .also {
                    // Listeners get every successful result, including an empty one. Exceptions
                    // skip them.
                    ChatPromptTemplateListener.onPromptTemplates(it)
                }
        } catch (e: Exception) {
            // Any exception is logged and gives an empty map, so the next request retries.
            log.warn(e)
            return ConcurrentMap()
        }
    }
}

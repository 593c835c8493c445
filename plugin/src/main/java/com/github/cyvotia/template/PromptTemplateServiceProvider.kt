/*
 * Supplies the prompt templates shown in the template popup by asking the agent client, and
 * resolves and completes MCP prompts through that same client. PromptTemplateServiceProvider
 * builds one PromptTemplateServiceImpl on first use and returns it from then on. Every query in
 * the impl asks the agent again; nothing is cached.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpCompletePromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpGetPromptCommand
import com.github.cyvotia.platform.utils.observability.GitHubLogger

fun PromptTemplateService(): PromptTemplateService = PromptTemplateServiceProvider.get()

/** Holds the one [PromptTemplateService] shared by all prompt template popups. */
object PromptTemplateServiceProvider {
    // Null until the first get, then set once inside the lock.
    private var instance: PromptTemplateService? = null

    // Locking on the object keeps two threads calling at once from each building an instance.
    fun get(): PromptTemplateService = synchronized(this) {
        instance ?: PromptTemplateServiceImpl().also { instance = it }
    }
}

/** Prompt templates from the agent's "conversation/templates"; MCP prompts are those with source [ConversationPromptTemplate.SOURCE_MCP]. */
class PromptTemplateServiceImpl : PromptTemplateService {
    private val client = CopilotAgentConversationClient()
    private val log = GitHubLogger(PromptTemplateServiceImpl::class.java)

    private fun fetch(filter: String, scopes: List<PromptTemplateScope>): List<ConversationPromptTemplate> {
        // A failed or timed-out agent call is logged and treated as an empty list, so the
        // client-side templates are still offered. A null result also becomes empty.
        val all = try {
            client.promptTemplates(ConversationTemplatesCommand()).blockingGet(60_000)?.toList() ?: emptyList()
        } catch (e: Exception) {
            log.warn(e)
            emptyList()
        }
        val names = scopes.map { it.templateName }
        // Client-side templates come first. An empty filter or empty scope list keeps everything.
        // Otherwise, filter "cle" keeps id "clear" (case ignored, matched on id or description),
        // and a scope whose templateName is "chat-panel" keeps templates that list that scope.
        return (ClientSidePromptTemplates.templates + all)
            .filter { filter.isEmpty() || it.id.contains(filter, true) || it.description.contains(filter, true) }
            .filter { names.isEmpty() || it.scopes.any { scope -> scope in names } }
    }

    /**
     * Both lists run a full fetch and split it by source, so calling both asks the agent twice.
     */
    override fun getPromptTemplates(filter: String, scopes: List<PromptTemplateScope>) =
        fetch(filter, scopes).filter { it.source != ConversationPromptTemplate.SOURCE_MCP }

    override fun getMcpPromptTemplates(filter: String, scopes: List<PromptTemplateScope>) =
        fetch(filter, scopes).filter { it.source == ConversationPromptTemplate.SOURCE_MCP }

    /**
     * Unlike fetch, errors here are not caught and reach the caller.
     */
    override fun getMcpPrompt(serverName: String, promptName: String, arguments: Map<String, String>): ResolvedMcpPrompt =
        McpPrompt.resolveMessages(serverName, promptName, client.getMcpPrompt(McpGetPromptCommand(serverName, promptName, arguments)).blockingGet(60_000))

    /**
     * A null answer becomes an empty list; exceptions reach the caller.
     */
    override fun completePrompt(
        serverName: String,
        promptName: String,
        argumentName: String,
        currentValue: String,
        alreadyResolved: Map<String, String>,
    ): List<String> = client.completeMcpPrompt(
        McpCompletePromptCommand(serverName, promptName, argumentName, currentValue, alreadyResolved)
    ).blockingGet(60_000)?.toList() ?: emptyList()
}

package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.flow.StateFlow

/**
 * Service for managing prompt templates exposed by the Copilot LSP server.
 *
 * Prompt templates allow users to insert pre-defined prompt text into the composer by
 * invoking them with the `/` character.
 */
interface PromptTemplateService {
    /**
     * Gets the cached list of available prompt templates.
     *
     * @param project The project to get prompt templates for, or `null` for application-wide templates.
     * @return The prompt templates as a [StateFlow] of a list of [ConversationPromptTemplate].
     */
    fun getPromptTemplates(project: Project? = null): StateFlow<List<ConversationPromptTemplate>>

    /**
     * Returns MCP prompt templates as a StateFlow. A null project selects the application-wide
     * list.
     */
    fun getMcpPromptTemplates(project: Project? = null): StateFlow<List<ConversationPromptTemplate>>

    /**
     * Resolves the named prompt with the given arguments. Returns null when nothing could be
     * resolved.
     */
    suspend fun getMcpPrompt(
        serverName: String,
        promptName: String,
        arguments: Map<String, String> = emptyMap(),
    ): ResolvedMcpPrompt?

    /**
     * Calls the LSP server to get autocomplete completions for an MCP prompt argument.
     *
     * @param currentValue The partial text typed by the user for the current argument.
     * @param alreadyResolved Arguments that have been resolved before this one, in order.
     * @return List of completion values.
     */
    suspend fun completePrompt(
        serverName: String,
        promptName: String,
        argumentName: String,
        currentValue: String,
        alreadyResolved: Map<String, String>,
    ): List<String>

    companion object {
        // Static getter for Java callers. The service is application-level and shared by all
        // projects.
        @JvmStatic
        val instance: PromptTemplateService
            get() = application.service()

        // The character that opens the template popup.
        const val PROMPT_TEMPLATE_TRIGGER = '/'
    }
}

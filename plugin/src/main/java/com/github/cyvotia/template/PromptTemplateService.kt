/*
 * Defines the prompt template service contract and, in its companion, state shared by all callers:
 * the trigger character, two built-in client-side templates, and a registry of callbacks keyed by
 * template id. Instances come from PromptTemplateServiceProvider through init. The interface
 * methods list server and MCP templates by filter and scope, resolve an MCP prompt, and suggest
 * values for its arguments.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

interface PromptTemplateService {

    companion object {
        const val PROMPT_TEMPLATE_TRIGGER = '/'
        const val CLEAR_TEMPLATE_ID = "clear"
        const val ADD_OPEN_FILES_TEMPLATE_ID = "add_open_files"

        fun init(): PromptTemplateService {
            return PromptTemplateServiceProvider.get()
        }

        /**
         * isClientSideTemplate matches ids against this list, and both entries apply to the
         * chat-panel and edits-panel scopes.
         */
        val CLIENT_SIDE_TEMPLATES = listOf(
            ConversationPromptTemplate(
                id = CLEAR_TEMPLATE_ID,
                description = "Clear input and remove all context",
                shortDescription = "Clear",
                scopes = listOf("chat-panel", "edits-panel")
            ),
            ConversationPromptTemplate(
                id = ADD_OPEN_FILES_TEMPLATE_ID,
                description = "Add all currently open files as context",
                shortDescription = "Add Open Files",
                scopes = listOf("chat-panel", "edits-panel")
            )
        )

        /**
         * The map lives in the companion, so it is shared by every caller, and registering an id
         * again replaces its earlier callback.
         */
        private val clientSideCallbacks = mutableMapOf<String, () -> Unit>()

        fun isClientSideTemplate(templateId: String): Boolean {
            return CLIENT_SIDE_TEMPLATES.any { it.id == templateId }
        }

        fun registerClientSideCallback(templateId: String, callback: () -> Unit) {
            clientSideCallbacks[templateId] = callback
        }
    }

    fun getPromptTemplates(
        filter: String = "",
        scopes: List<PromptTemplateScope> = emptyList()
    ): List<ConversationPromptTemplate>

    fun getMcpPromptTemplates(
        filter: String = "",
        scopes: List<PromptTemplateScope> = emptyList()
    ): List<ConversationPromptTemplate>

    fun getMcpPrompt(
        serverName: String,
        promptName: String,
        arguments: Map<String, String> = emptyMap()
    ): ResolvedMcpPrompt

    /**
     * This returns candidate values for one argument of an MCP prompt, given its current value and
     * any arguments already resolved.
     */
    fun completePrompt(
        serverName: String,
        promptName: String,
        argumentName: String,
        currentValue: String,
        alreadyResolved: Map<String, String>
    ): List<String>

}

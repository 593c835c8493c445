/*
 * Holds four fixed slash-command templates, each offered in the chat, edits and agent panels, and
 * answers whether a given id names one of them.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

/**
 * Client-side slash commands that should be handled locally rather than sent to the server.
 */
object ClientSidePromptTemplates {
    /**
     * These constants are both the ids of the templates below and the values isClientSideTemplate
     * accepts, so changing one changes which id the lookup recognises.
     */
    const val CLEAR_TEMPLATE_ID = "clear"
    const val CLEAR_FILE_CONTEXT_TEMPLATE_ID = "clearFileContext"
    const val ADD_OPEN_FILES_TEMPLATE_ID = "add_open_files"
    const val MEMORY_TEMPLATE_ID = "memory"

    val templates = listOf(
        ConversationPromptTemplate(
            id = CLEAR_TEMPLATE_ID,
            description = "Clear input and remove all context",
            shortDescription = "Clear All",
            scopes = listOf("chat-panel", "edits-panel", "agent-panel")
        ),
        ConversationPromptTemplate(
            id = CLEAR_FILE_CONTEXT_TEMPLATE_ID,
            description = "Clear all file references from the conversation context",
            shortDescription = "Clear File Context",
            scopes = listOf("chat-panel", "edits-panel", "agent-panel")
        ),
        ConversationPromptTemplate(
            id = ADD_OPEN_FILES_TEMPLATE_ID,
            description = "Add all currently open files as context",
            shortDescription = "Add Open Files",
            scopes = listOf("chat-panel", "edits-panel", "agent-panel")
        ),
        ConversationPromptTemplate(
            id = MEMORY_TEMPLATE_ID,
            description = "Open settings for agent instruction files",
            shortDescription = "Open Instruction Settings",
            scopes = listOf("chat-panel", "edits-panel", "agent-panel")
        )
    )

    /**
     * Exact, case-sensitive comparison against each template id: "clear" matches, but "Clear" or
     * "/clear" does not, and any id not in the list returns false.
     */
    fun isClientSideTemplate(templateId: String): Boolean =
        templates.any { it.id == templateId }
}

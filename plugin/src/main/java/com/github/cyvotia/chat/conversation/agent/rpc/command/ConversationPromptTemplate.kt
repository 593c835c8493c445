/*
 * Holds one prompt template as exchanged in JSON. Scopes say where the template applies, and
 * source says where it comes from. The companion lists the known string values for both.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.mcp.McpPromptArgument
import com.google.gson.annotations.SerializedName

/**
 * Only id and the two descriptions must be supplied. Scopes defaults to an empty list, while
 * arguments and source default to null, so an absent arguments field stays distinct from an empty
 * one.
 */
data class ConversationPromptTemplate(
    @SerializedName(value = "id")
    val id: String,
    @SerializedName(value = "description")
    val description: String,
    @SerializedName(value = "shortDescription")
    val shortDescription: String,
    @SerializedName(value = "scopes")
    val scopes: List<String> = listOf(),
    @SerializedName(value = "arguments")
    val arguments: List<McpPromptArgument>? = null,
    @SerializedName(value = "source")
    val source: String? = null
) {
    /**
     * Entries of scopes are expected to be one of these values, but nothing here checks them.
     */
    companion object {
        const val CHAT_PANEL_SCOPE = "chat-panel"
        const val AGENT_PANEL_SCOPE = "agent-panel"
        const val EDITOR_SCOPE = "editor"

        /** Possible values of [source]. */
        const val SOURCE_BUILTIN = "builtin"
        const val SOURCE_GLOBAL_PROMPT = "globalPrompt"
        const val SOURCE_WORKSPACE_PROMPT = "workspacePrompt"
        const val SOURCE_SKILL = "skill"
        const val SOURCE_MCP = "mcpPrompt"
    }
}

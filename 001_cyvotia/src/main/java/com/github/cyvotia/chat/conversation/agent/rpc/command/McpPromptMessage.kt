package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** One message of an MCP prompt: who says it (role) and what (content). */
data class McpPromptMessage(
    @SerializedName("role") val role: String,
    @SerializedName("content") val content: Content,
) {
    /** The content of a message; type "text" carries text, other types are shown by name only. */
    data class Content(
        @SerializedName("type") val type: String,
        @SerializedName("text") val text: String? = null,
    )
}

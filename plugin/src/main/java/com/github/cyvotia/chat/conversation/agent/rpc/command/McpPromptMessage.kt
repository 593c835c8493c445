package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** One message of an MCP prompt: who says it (role) and what (content). */
data class McpPromptMessage(
    @SerializedName("role") val role: String,
    @SerializedName("content") val content: Content,
) {
    /** The content of a message: type "text" carries text, "image" and "audio" base64 [data] of a [mimeType], "resource" an embedded [resource]. */
    data class Content(
        @SerializedName("type") val type: String,
        @SerializedName("text") val text: String? = null,
        @SerializedName("data") val data: String? = null,
        @SerializedName("mimeType") val mimeType: String? = null,
        @SerializedName("resource") val resource: Resource? = null,
    )

    /** An embedded resource: its [uri] and either its [text] or its base64 [blob]. */
    data class Resource(
        @SerializedName("uri") val uri: String? = null,
        @SerializedName("text") val text: String? = null,
        @SerializedName("blob") val blob: String? = null,
    )
}

package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** An MCP tool the user picked as context: its uri, name, the server that offers it and its description. */
data class ToolReference(
    @SerializedName("uri") val uri: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("server") val server: String? = null,
    @SerializedName("description") val description: String? = null,
) : Reference {
    @SerializedName("type")
    override val type: String = "tool"
}

package com.github.cyvotia.chat.conversation.agent.tool

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The agent's request to run a client tool (conversation/invokeClientTool): the tool's name and input, and the call it belongs to. */
data class ToolInvocationRequest(
    @SerializedName("name") val name: String,
    @SerializedName("input") val input: JsonObject? = null,
    @SerializedName("conversationId") val conversationId: String = "",
    @SerializedName("turnId") val turnId: String = "",
    @SerializedName("toolCallId") val toolCallId: String = "",
    @SerializedName("roundId") val roundId: Int? = null,
) {
    val identifier: ToolInvocationIdentifier
        get() = ToolInvocationIdentifier(conversationId, turnId, toolCallId, roundId)
}

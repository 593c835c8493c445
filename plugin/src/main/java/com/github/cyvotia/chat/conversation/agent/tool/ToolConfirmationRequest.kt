package com.github.cyvotia.chat.conversation.agent.tool

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The agent's request to confirm a tool call before it runs (conversation/invokeClientToolConfirmation):
 * the tool, its input, and the title and message to show the user.
 */
data class ToolConfirmationRequest(
    @SerializedName("name") val name: String,
    @SerializedName("input") val input: JsonObject? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("conversationId") val conversationId: String = "",
    @SerializedName("turnId") val turnId: String = "",
    @SerializedName("toolCallId") val toolCallId: String = "",
    @SerializedName("roundId") val roundId: Int? = null,
) {
    val identifier: ToolInvocationIdentifier
        get() = ToolInvocationIdentifier(conversationId, turnId, toolCallId, roundId)
}

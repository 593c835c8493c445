package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * One round of an agent-mode turn as the agent reports it: the round's number, the text the model
 * replied in it and the tool calls it made.
 */
data class AgentRound(
    @SerializedName("roundId") val roundId: Int,
    @SerializedName("reply") val reply: String? = null,
    @SerializedName("toolCalls") val toolCalls: List<AgentToolCall>? = null,
)

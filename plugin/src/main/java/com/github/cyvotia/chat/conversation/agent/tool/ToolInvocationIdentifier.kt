package com.github.cyvotia.chat.conversation.agent.tool

/** Names one tool call: the conversation, turn, the call's id and the agent round it belongs to. */
data class ToolInvocationIdentifier(
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    val roundId: Int? = null,
)

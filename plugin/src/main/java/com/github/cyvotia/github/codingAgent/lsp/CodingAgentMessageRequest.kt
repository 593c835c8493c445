package com.github.cyvotia.github.codingAgent.lsp

/**
 * A message of the coding agent to show in a turn, e.g. that it took the task as a pull request.
 */
data class CodingAgentMessageRequest(
    val conversationId: String,
    val turnId: String,
    val title: String,
    val description: String? = null,
    val prLink: String? = null,
)

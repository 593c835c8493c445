/*
 * Result of processing input: whether it is agent input, plus the text to filter by.
 */
package com.github.cyvotia.chat.input.agent

data class RemoteAgentProcessedInput(
    val isAgentInput: Boolean,
    val agentInput: String?,
)

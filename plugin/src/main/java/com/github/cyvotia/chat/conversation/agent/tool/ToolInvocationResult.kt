package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult

/** The answer to a tool invocation: the tool's result, and an error when the tool could not be run. */
data class ToolInvocationResult(
    val result: LanguageModelToolResult?,
    val error: RpcError? = null,
)

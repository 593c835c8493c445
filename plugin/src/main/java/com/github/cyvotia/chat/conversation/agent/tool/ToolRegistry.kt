package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult

/** Finds the tool a request names and runs it; null when no such tool is registered. */
interface ToolRegistry {
    suspend fun handleToolInvocation(request: ToolInvocationRequest): LanguageModelToolResult?
}

package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult

/** A tool that runs in the IDE: its definition for the model, and how it handles a call. */
interface LanguageModelToolRegistration {
    val toolDefinition: LanguageModelTool

    suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult?
}

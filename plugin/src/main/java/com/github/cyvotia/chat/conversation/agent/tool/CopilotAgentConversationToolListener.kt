/*
 * Answers the agent's tool invocation requests by looking up the tool in a tool registry and
 * turning the outcome into a ToolInvocationResult. start hooks handleMessage into the
 * ConversationToolClient as its invocation listener, so no request reaches this class before start
 * runs; ConversationToolService calls start when it first creates the listener.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTextPart
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

class CopilotAgentConversationToolListener(
    private val log: Logger = GitHubLogger(CopilotAgentConversationToolListener::class.java),
    private val client: ConversationToolClient = ConversationToolClient(),
    override val toolRegistry: ToolRegistry = ToolRegistryProvider.getInstance(),
) : ConversationToolListener {
    /**
     * Guards start so a second call does not register the handler with the client a second time.
     */
    private var isListening = false

    override fun start() {
        if (!isListening) {
            client.registerToolInvocationListener { request -> handleMessage(request) }
            isListening = true
        }
    }

    /**
     * Every outcome becomes a result rather than an exception: a found tool's result is wrapped as
     * is, a missing tool gives text plus a 404 error, and anything thrown gives text plus a 500
     * error.
     */
    suspend fun handleMessage(request: ToolInvocationRequest): ToolInvocationResult = try {
        when (val result = toolRegistry.handleToolInvocation(request)) {
            // A null from the registry is treated as an unknown tool name; the same message goes
            // into both the content and the error, so the model can read it too.
            null -> {
                log.info("Could not find tool: ${request.name}")
                ToolInvocationResult(
                    result = LanguageModelToolResult(
                        content = listOf(
                            LanguageModelTextPart("Tool not found: ${request.name}")
                        )
                    ),
                    error = RpcError(
                        code = 404,
                        message = "Tool not found: ${request.name}",
                    )
                )
            }
            else -> {
                ToolInvocationResult(result)
            }

        }
    } catch (e: Throwable) {
        // Throwable is caught, so errors as well as exceptions land here; a null message becomes
        // "unknown error" in the RpcError, while the text part reads "Error executing tool: null".
        log.error("Error handling tool invocation", e)
        ToolInvocationResult(
            result = LanguageModelToolResult(
                content = listOf(
                    LanguageModelTextPart("Error executing tool: ${e.message}")
                )
            ),
            error = RpcError(
                code = 500,
                message = e.message ?: "unknown error"
            )
        )
    }


}

package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.utils.isApprovedMcpToolCall
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.jsonRpcRequestListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Receives the agent's client-tool calls (conversation/invokeClientTool) and answers each with the handler's result,
 * and with them its requests to confirm a call first (conversation/invokeClientToolConfirmation), which the
 * [ToolConfirmationManager] puts to the user unless they ask for an MCP tool that the user auto-approved.
 */
class ConversationToolClient(
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    fun registerToolInvocationListener(handler: suspend (ToolInvocationRequest) -> ToolInvocationResult) {
        CopilotAgentProcessService.getInstance().addRequestListener(
            INVOKE_CLIENT_TOOL,
            jsonRpcRequestListener<ToolInvocationRequest, ToolInvocationResult>(coroutineScope = coroutineScope) { request ->
                handler(request)
            },
        )
        CopilotAgentProcessService.getInstance().addRequestListener(
            INVOKE_CLIENT_TOOL_CONFIRMATION,
            jsonRpcRequestListener<ToolConfirmationRequest, ToolConfirmationResult>(coroutineScope = coroutineScope) { request ->
                if (isApprovedMcpToolCall(request)) ToolConfirmationResult("accept")
                else ToolConfirmationResult.of(ToolConfirmationManager.getInstance().acquireConfirmation(request))
            },
        )
    }

    companion object {
        const val INVOKE_CLIENT_TOOL = "conversation/invokeClientTool"
        const val INVOKE_CLIENT_TOOL_CONFIRMATION = "conversation/invokeClientToolConfirmation"
    }
}

package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.jsonRpcRequestListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Receives the agent's client-tool calls (conversation/invokeClientTool) and answers each with the handler's result. */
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
    }

    companion object {
        const val INVOKE_CLIENT_TOOL = "conversation/invokeClientTool"
    }
}

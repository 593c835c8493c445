/*
 * Answers agent "conversation/context" requests by registering one listener with the agent process
 * service. Each incoming request is answered with a promise that completes once the supplied
 * listener has produced its array. The anonymous handler also tells the RPC layer which types to
 * use for the request and the reply.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.runAsync

internal class ContextClient : ConversationContextClient {
    /**
     * Looked up once, when the client is constructed, and reused for every registration.
     */
    private val agentService = CopilotAgentProcessService.getInstance()

    override fun registerConversationContextListener(
        listener: (conversationContextRequest: ConversationContextRequest) -> Array<Any?>
    ) {
        // Every call adds another handler under the same method name, so callers should register
        // only once.
        agentService.addRequestListener(
            CONTEXT_COMMAND,
            object : JsonRpcRequestListener<ConversationContextRequest, Array<Any?>> {
                override fun handleMessage(request: ConversationContextRequest): Promise<Array<Any?>> {
                    // the listener runs on a pooled thread and completes the returned promise
                    return AsyncPromise<Array<Any?>>().apply {
                        // The promise is returned while it is still pending, so the listener's
                        // work does not happen on the thread that delivered the request.
                        runAsync {
                            setResult(listener(request))
                        }
                    }
                }

                override fun getRequestType(): Class<ConversationContextRequest> {
                    return ConversationContextRequest::class.java
                }

                override fun getResponseType(): Class<Array<Any?>> {
                    return Array<Any?>::class.java
                }
            }
        )
    }

    companion object {
        /**
         * This is the JSON-RPC method name the agent uses for context requests.
         */
        private const val CONTEXT_COMMAND = "conversation/context"
    }
}

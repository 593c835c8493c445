/*
 * Implements the conversation client by handing every call to the shared agent process service.
 * Create and continue requests go out as JSON-RPC commands through executeCommand and come back as
 * cancellable promises. Progress arrives as notifications, which a listener filters for
 * "$/progress", parses into the caller's chosen class and passes on with the subscription's
 * disposable.
 */
package com.github.cyvotia.chat.conversation.agent.client

import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationTurnCommandResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

internal class ConversationClient : CopilotAgentConversationClient {
    private val agentService = CopilotAgentProcessService.getInstance()

    override fun isAgentRunning(): Boolean {
        return agentService.isRunning()
    }

    override fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse> {
        return agentService.executeCommand(command)
    }

    override fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse> {
        return agentService.executeCommand(command)
    }

    override fun <T : Any> registerProgressListener(
        listener: (reply: T, disposable: Disposable) -> Boolean,
        messageClass: Class<T>,
    ): Disposable {
        // The listener is registered against this disposable, and the same instance is passed to
        // every callback and returned to the caller.
        val disposable = Disposer.newDisposable()

        agentService.addNotificationListener(disposable) { name, message ->
            if (name.trim().equals("$/progress", ignoreCase = true)) {
                // The callback's Boolean result becomes the notification listener's result.
                listener(JsonRPC.parseResponse(message, messageClass), disposable)
            } else {
                false
            }
        }

        return disposable
    }
}

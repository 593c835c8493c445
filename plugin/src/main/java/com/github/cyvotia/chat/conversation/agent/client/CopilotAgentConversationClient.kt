/*
 * Declares what a conversation client offers: checking that the agent is running, starting a
 * conversation, adding a turn and subscribing to progress, with requests resolving to typed
 * responses.
 */
package com.github.cyvotia.chat.conversation.agent.client

import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.client.rpc.ConversationTurnCommandResponse
import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.CancellablePromise

/**
 * This interface describes RPC APIs for the agent conversation server.
 */
interface CopilotAgentConversationClient {
    fun isAgentRunning(): Boolean

    fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse>

    fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse>

    /**
     * Each parsed progress message goes to the listener with the disposable that is also returned,
     * and the listener's Boolean result is handed back to the notification source.
     */
    fun <T : Any> registerProgressListener(
        listener: (reply: T, disposable: Disposable) -> Boolean,
        messageClass: Class<T>,
    ): Disposable
}

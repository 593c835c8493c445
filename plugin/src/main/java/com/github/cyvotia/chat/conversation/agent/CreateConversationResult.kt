package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.platform.utils.PromiseRejectedException
import org.jetbrains.concurrency.CancellablePromise

/**
 * Result of asynchronously creating a conversation with an LLM.
 */
@Suppress("PublicApiImplicitType")
internal sealed class CreateConversationResult {
	/**
	 * The promise returning the conversation created result.
	 *
	 * @property cancellablePromise [CancellablePromise] resolving to [ConversationCreateCommandResponse]
	 */
	@Suppress("ArrayInDataClass", "unused")
	class Success(
		val cancellablePromise: CancellablePromise<ConversationCreateCommandResponse>,
	) : CreateConversationResult()

	/**
	 * The response returned with any error.
	 *
	 * @property cause occurred error
	 */
	open class Error(
		val cause: Throwable,
	) : CreateConversationResult()

	/**
	 * Promise rejected by remote(CopilotAgent).
	 */
	@Suppress("unused")
	class PromiseRejectedError : Error(PromiseRejectedException())
}

package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.platform.utils.PromiseRejectedException
import org.jetbrains.concurrency.CancellablePromise

/**
 * Result of asynchronously continuing a conversation with an LLM.
 */
@Suppress("PublicApiImplicitType")
internal sealed class ContinueConversationResult {
	/**
	 * The promise returning the conversation results.
	 *
	 * @property cancellablePromise [CancellablePromise] resolving to [ConversationTurnCommandResponse]
	 */
	@Suppress("ArrayInDataClass", "unused")
	class Success(
		val cancellablePromise: CancellablePromise<ConversationTurnCommandResponse>,
	) : ContinueConversationResult()

	/**
	 * The request result with an error.
	 *
	 * @property cause occurred error
	 */
	open class Error(
		val cause: Throwable,
	) : ContinueConversationResult()

	/**
	 * Promise rejected by remote(CopilotAgent).
	 */
	@Suppress("unused")
	class PromiseRejectedError : Error(PromiseRejectedException())
}

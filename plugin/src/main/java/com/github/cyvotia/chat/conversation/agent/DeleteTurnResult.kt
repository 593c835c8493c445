package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Result of deleting a turn of the conversation.
 */
@Suppress("PublicApiImplicitType")
sealed class DeleteTurnResult {
	/**
	 * The delete turn was successful.
	 */
	object Success : DeleteTurnResult()

	/**
	 * The request result with an error.
	 *
	 * @property cause occurred error
	 */
	open class Error(
		val cause: Throwable,
	) : DeleteTurnResult()

	/**
	 * Promise rejected by remote(CopilotAgent).
	 */
	@Suppress("unused")
	class PromiseRejectedError : Error(PromiseRejectedException())
}

package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Result of rating a conversation message from the Copilot Chat.
 */
@Suppress("PublicApiImplicitType")
sealed class RateConversationMessageResult {
	/**
	 * The rating was successful.
	 */
	@Suppress("unused")
	object Success : RateConversationMessageResult()

	/**
	 * The request result with an error.
	 *
	 * @property cause occurred error
	 */
	open class Error(
		val cause: Throwable,
	) : RateConversationMessageResult()

	/**
	 * Promise rejected by remote(CopilotAgent).
	 */
	@Suppress("unused")
	class PromiseRejectedError : Error(PromiseRejectedException())
}

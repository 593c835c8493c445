package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Result of inserting a code snippet from the Copilot Chat.
 */
@Suppress("PublicApiImplicitType")
sealed class InsertCodeBlockResult {
	/**
	 * The insert code block was successful.
	 */
	object Success : InsertCodeBlockResult()

	/**
	 * The request result with an error.
	 *
	 * @property cause occurred error
	 */
	open class Error(
		val cause: Throwable,
	) : InsertCodeBlockResult()

	/**
	 * Promise rejected by remote(CopilotAgent).
	 */
	@Suppress("unused")
	class PromiseRejectedError : Error(PromiseRejectedException())
}

package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Result of copying a code snippet from the Copilot Chat.
 */
@Suppress("PublicApiImplicitType")
sealed class CopyCodeBlockResult {
	/**
	 * The copy code block was successful.
	 */
	@Suppress("unused")
	object Success : CopyCodeBlockResult()

	/**
	 * The request result with an error.
	 *
	 * @property cause occurred error
	 */
	open class Error(
		val cause: Throwable,
	) : CopyCodeBlockResult()

	/**
	 * Promise rejected by remote(CopilotAgent).
	 */
	@Suppress("unused")
	class PromiseRejectedError : Error(PromiseRejectedException())
}

package com.github.cyvotia.chat.conversation.agent

import org.jetbrains.concurrency.CancellablePromise

/**
 * Result of sending a message to the Copilot Agent.
 */
internal sealed class SendMessageToAgentResult {
	/**
	 * The message was sent successfully with an asynchronous response.
	 *
	 * @property promise a promise to receive a response from the Copilot Agent
	 * @param T type param for the result in [promise]
	 */
	@Suppress("unused")
	class Success<T>(
		val promise: CancellablePromise<T>,
	) : SendMessageToAgentResult()

	/**
	 * Sending the message resulted to an error.
	 *
	 * @property cause the throwable indicating the cause
	 */
	@Suppress("unused")
	data class Error(
		val cause: Throwable,
	) : SendMessageToAgentResult()
}

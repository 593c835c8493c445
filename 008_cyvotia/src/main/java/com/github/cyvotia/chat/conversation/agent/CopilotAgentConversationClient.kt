package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.CancellablePromise

/**
 * The JetBrains Conversation agent interface.
 */
interface CopilotAgentConversationClient {
	/**
	 * Checks if the Copilot Agent is currently running.
	 *
	 * @return `true` if running, otherwise `false`
	 */
	fun isAgentRunning(): Boolean

	/**
	 * Creates a new conversation with the Copilot agent synchronously but asynchronous with respect to computing the completion result of the conversation.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the required results
	 */
	@Suppress("unused")
	fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse>

	/**
	 * Continues an existing conversation with the Copilot agent synchronously but asynchronous with respect to computing the completion result of the conversation.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the required results
	 */
	fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse>

	/**
	 * Rates one answer of the Copilot agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the agent's answer
	 */
	@Suppress("unused")
	fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String>

	/**
	 * Sends the copy code block command to the Copilot agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the agent's answer
	 */
	fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String>

	/**
	 * Sends the insert code block command to the Copilot agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the agent's answer
	 */
	@Suppress("unused")
	fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String>

	/**
	 * Gets the prompt templates from the agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] with an [Array] of [ConversationPromptTemplate]
	 */
	fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>>

	/**
	 * Deletes a turn in an ongoing conversation.
	 *
	 * @param command command param with the required data
	 *
	 * @return the result of the conversation deletion
	 */
	fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String>

	/**
	 * Registers a listener in order to be able to receive progress tokens which are sent from the Copilot agent.
	 *
	 * @param T type arg for the progress listener
	 * @param listener the listener function which decides what to do with the token when arrives
	 * @param messageClass the class the progress message is parsed into
	 * @return the [Disposable] for understanding when it should be disposed
	 */
	@Suppress("UnstableApiUsage")
	fun <T> registerProgressListener(
		listener: (token: T, disposable: Disposable) -> Boolean,
		messageClass: Class<T>,
	): Disposable
}

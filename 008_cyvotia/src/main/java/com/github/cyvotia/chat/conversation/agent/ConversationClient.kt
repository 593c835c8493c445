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
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

/**
 * An RPC implementation for the JetBrains Conversation agent.
 *
 * @constructor default constructor
 */
@Suppress("PublicApiImplicitType")
internal class ConversationClient : CopilotAgentConversationClient {
	/**
	 * A [CopilotAgentProcessService] instance to gain communication to the Copilot Agent process.
	 */
	private val agentService: CopilotAgentProcessService = CopilotAgentProcessService.getInstance()

	/**
	 * Checks if the Copilot Agent is currently running.
	 *
	 * @return `true` if running, otherwise `false`
	 */
	override fun isAgentRunning(): Boolean = agentService.isRunning()

	/**
	 * Creates a new conversation with the Copilot agent synchronously but asynchronous with respect to computing the completion result of the conversation.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the required results
	 */
	override fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Continues an existing conversation with the Copilot agent synchronously but asynchronous with respect to computing the completion result of the conversation.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the required results
	 */
	override fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Rates one answer of the Copilot agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the agent's answer
	 */
	override fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Sends the copy code block command to the Copilot agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the agent's answer
	 */
	override fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Sends the insert code block command to the Copilot agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] returning the agent's answer
	 */
	override fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Gets the prompt templates from the agent.
	 *
	 * @param command command param with the required data
	 *
	 * @return an asynchronous [CancellablePromise] with an [Array] of [ConversationPromptTemplate]
	 */
	override fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Deletes a turn in an ongoing conversation.
	 *
	 * @param command command param with the required data
	 *
	 * @return the result of the conversation deletion
	 */
	override fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String> =
		agentService.executeCommand(
			command,
		)

	/**
	 * Registers a listener in order to be able to receive progress tokens which are sent from the Copilot agent.
	 *
	 * @param T type arg for the progress listener
	 * @param listener the listener function which decides what to do with the token when arrives
	 * @param messageClass the class the progress message is parsed into
	 * @return the [Disposable] for understanding when it should be disposed
	 */
	@Suppress("UnstableApiUsage")
	override fun <T> registerProgressListener(
		listener: (token: T, disposable: Disposable) -> Boolean,
		messageClass: Class<T>,
	): Disposable {
		// create a new disposable
		val disposable = Disposer.newDisposable()

		// register the callback
		agentService.addNotificationListener(
			disposable,
		) { method, params ->
			if (!method.trim().equals(other = "$/progress", ignoreCase = true)) {
				// Only the method name is checked here, after trimming and ignoring case, so
				// anything other than "$/progress" returns false before params are parsed into
				// messageClass and before the listener runs. Every "$/progress" notification
				// passes, whatever its token, so the listener must pick out the ones it cares
				// about, and its Boolean becomes this callback's result.
				return@addNotificationListener false
			}

			// delegate
			listener(JsonRPC.parseResponse(params, messageClass), disposable)
		}

		// return the new created disposable
		return disposable
	}
}

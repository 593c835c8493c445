/*
 * Answers a chat message by streaming a completion from the OpenAI service and passing each
 * streamed piece to the progress handler as a report. The session is unlocked once the stream
 * ends, so the session controller is freed only after the whole reply has arrived, not when
 * onReply returns.
 */
package com.github.cyvotia.chat.conversation

import com.azure.ai.openai.OpenAIClientBuilder
import com.azure.ai.openai.models.ChatCompletionsOptions
import com.azure.ai.openai.models.ChatRole
import com.azure.ai.openai.models.NonAzureOpenAIKeyCredential
import com.azure.ai.openai.models.ChatMessage as OpenAiChatMessage
import com.github.cyvotia.chat.conversation.agent.CopyCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.DeleteTurnResult
import com.github.cyvotia.chat.conversation.agent.InsertCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.RateConversationMessageResult
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.SessionController

class ChatGptConversationService(
	override val sessionController: SessionController,
	private val openApiKey: String,
): ConversationService {
	override suspend fun onReply(message: ChatMessage, handler: ConversationProgressHandler) {
		// A new async client is built on every reply and authenticated with the stored key.
		val client = OpenAIClientBuilder()
			.credential(NonAzureOpenAIKeyCredential(openApiKey))
			.buildAsyncClient()
		val chatMessages = mutableListOf<OpenAiChatMessage>()
		chatMessages.add(OpenAiChatMessage(ChatRole.SYSTEM).setContent("You are a helpful assistant."))
		chatMessages.add(OpenAiChatMessage(ChatRole.USER).setContent(message.content))
		// doFinally runs on completion, error or cancellation, so the session is unlocked
		// whichever way the stream ends.
		val chatStream = client.getChatCompletionsStream("gpt-3.5-turbo-0613", ChatCompletionsOptions(chatMessages))
			?.doFinally {
				sessionController.unlockSession()
			} ?: return
		// subscribe does not block, so onReply returns before any chunk arrives. Only the first
		// choice of each chunk is used, and a chunk with no choices is skipped.
		chatStream.subscribe({ chatCompletions ->
			val choice = chatCompletions.choices.firstOrNull() ?: return@subscribe
			val content = choice.delta?.content ?: ""
			// The completion id fills both id fields, so all pieces of one reply share it. A
			// missing delta is sent as empty text.
			handler.onProgress(ConversationProgressValue("report", chatCompletions.id, chatCompletions.id, content))
		}, { error ->
			handler.onError(ConversationError(error.message ?: error.toString(), false, false))
		})
	}

	override fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult {
		// Ratings are accepted and no other action is taken.
		return RateConversationMessageResult.Success
	}

	// No agent keeps this service's turns or code blocks: there is nothing to cancel, tell or delete.
	override fun cancelReplies() {}

	override fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult = CopyCodeBlockResult.Success

	override fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult = InsertCodeBlockResult.Success

	override fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult = DeleteTurnResult.Success
}

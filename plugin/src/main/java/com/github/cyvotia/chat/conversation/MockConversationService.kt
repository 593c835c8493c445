/*
 * Produces a fixed Markdown reply without any network call and releases it in five-word chunks,
 * half a second apart, to imitate a streamed answer. The flow emits the chunks and unlocks the
 * session after the last one. collect drives the flow, so onReply suspends until the whole reply
 * has been sent and the session is free.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.CopyCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.DeleteTurnResult
import com.github.cyvotia.chat.conversation.agent.InsertCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.RateConversationMessageResult
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.SessionController
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

class MockConversationService(
	override val sessionController: SessionController,
): ConversationService {
	override suspend fun onReply(message: ChatMessage, handler: ConversationProgressHandler) {
		val mockText = "Hello there! You're getting a mock response because you're configured to use one!\n\n" +
			"```\nHere's an example of a code block!\n```\n\n" +
			"Here's an example of:\n \n> a quote!\n\n" +
			"Here's an example of:\n\n*  a list!\n\n" +
			"Here's an example of:\n\n1. A numbered list!\n\n" +
			"[Here's an example of a link!](https://google.com)"

		flow {
			chunkMessage(mockText).forEach {
				emit(it)
				// The delay also runs after the last chunk, so unlocking waits a further 500 ms.
				delay(500)
			}
			sessionController.unlockSession()
		}
			.collect {
				// Each chunk gets fresh random ids, so the pieces of one reply share no id.
				handler.onProgress(ConversationProgressValue("report", UUID.randomUUID().toString(), UUID.randomUUID().toString(), it))
			}
	}

	private fun chunkMessage(text: String, chunkSize: Int = 5): List<String> {
		// Splits on single spaces and regroups every five words, e.g. "a b c d e f" gives "a b c d
		// e" and " f". padEnd(1) changes only an empty chunk, turning it into one space.
		return text.split(" ").chunked(chunkSize).mapIndexed { index, words -> (if (index == 0) "" else " ") + words.joinToString(" ").padEnd(1, ' ') }
	}

	override fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult {
		return RateConversationMessageResult.Success
	}

	// No agent keeps this service's turns or code blocks: there is nothing to cancel, tell or delete.
	override fun cancelReplies() {}

	override fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult = CopyCodeBlockResult.Success

	override fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult = InsertCodeBlockResult.Success

	override fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult = DeleteTurnResult.Success
}

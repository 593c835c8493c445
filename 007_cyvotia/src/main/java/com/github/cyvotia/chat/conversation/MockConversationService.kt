/*
 * Fakes a streamed reply with fixed Markdown text. It splits the text into chunks of five words
 * each and emits them through a flow, waiting 500 ms after each chunk. Collecting the flow passes
 * each chunk to the callback. After the last chunk it publishes the chat unlock event, so the mock
 * ends the same way as the real service.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.window.ChatUnlockListener
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

class MockConversationService: ConversationService {
    override suspend fun onReply(message: ChatMessage, onReply: (String) -> Unit) {
        // The flow is cold, and collect runs it in the calling coroutine, so onReply suspends
        // until every chunk has been delivered.
        flow<String> {
            val response =
                """
                        Hello there! You're getting a mock response because you're configured to use one!
                        
                        ```
                        Here's an example of a code block!
                        ```
                        
                        Here's an example of:
                         
                        > a quote!
                        
                        Here's an example of:
                       
                        *  a list!
                        
                        Here's an example of:
                        
                        1. A numbered list!
                        
                        [Here's an example of a link!](https://google.com)
                    """.trimIndent()

            val chunks = response.chunkMessage()
            for (chunk in chunks) {
                emit(chunk)

                // With the default chunk size of 5, a reply of 50 words arrives as 10 chunks over
                // about 5 seconds.
                delay(500)
            }
            // This line is reached only after the loop finishes. Cancelling the coroutine during
            // delay skips the event.
            ApplicationManager.getApplication().messageBus.syncPublisher(ChatUnlockListener.topic).onChatUnlock()
        }.collect {
            onReply(it)
        }
    }

    /**
     * The text is split on single spaces only, so newlines stay inside words. "a b c d e f" gives
     * ["a b c d e", " f"]. padEnd(1) only changes an empty chunk, turning it into " ".
     */
    private fun String.chunkMessage(chunkSize: Int = 5): List<String> {
        val words = split(" ")
        // Every chunk except the first starts with a space, so joining the chunks back together
        // restores the original spacing.
        val chunks = words.chunked(chunkSize).mapIndexed { index, chunk ->
            (if (index == 0) "" else " ") + chunk.joinToString(" ").padEnd(1, ' ')
        }
        return chunks.toList()
    }
}

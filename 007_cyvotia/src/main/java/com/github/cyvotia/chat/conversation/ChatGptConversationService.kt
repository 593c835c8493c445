/*
 * Sends one user message to the OpenAI chat completions API as a stream and passes each piece of
 * text to the callback as it arrives. When the stream ends, successfully or not, it publishes a
 * chat unlock event on the application message bus.
 */
package com.github.cyvotia.chat.conversation

import com.azure.ai.openai.OpenAIClientBuilder
import com.azure.ai.openai.models.ChatCompletionsOptions
import com.azure.ai.openai.models.ChatRole
import com.azure.ai.openai.models.NonAzureOpenAIKeyCredential
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.window.ChatUnlockListener
import com.intellij.openapi.application.ApplicationManager

class ChatGptConversationService: ConversationService {
    override suspend fun onReply(message: ChatMessage, onReply: (String) -> Unit) {
        // A new client is built on every call, and the key comes from the OPENAI_API_KEY
        // environment variable.
        val client = OpenAIClientBuilder()
            .credential(NonAzureOpenAIKeyCredential(System.getenv("OPENAI_API_KEY")))
            .buildAsyncClient()

        val chatMessages = mutableListOf<com.azure.ai.openai.models.ChatMessage>()
        chatMessages.add(com.azure.ai.openai.models.ChatMessage(ChatRole.SYSTEM).setContent("You are a helpful assistant."))
        chatMessages.add(com.azure.ai.openai.models.ChatMessage(ChatRole.USER).setContent(message.content))

        // doFinally runs on completion, error or cancellation, so the unlock event is published in
        // every one of these cases.
        val result = client.getChatCompletionsStream(
            "gpt-3.5-turbo-0613",
            ChatCompletionsOptions(chatMessages)
        )?.doFinally {
            ApplicationManager.getApplication().messageBus.syncPublisher(ChatUnlockListener.topic).onChatUnlock()
        }

        // subscribe does not wait for the stream, so the callback may run after onReply has
        // returned. An error sends its message text to the same callback.
        result?.subscribe({
            if (it.choices.isNotEmpty()) {
                // A choice with no delta content passes an empty string.
                val content = it.choices.first().delta?.content ?: ""
                onReply(content)
            }
        }, { onReply(it.message ?: it.toString()) })
    }
}

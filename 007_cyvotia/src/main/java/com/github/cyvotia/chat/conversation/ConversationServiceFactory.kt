package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.session.SessionController

/**
 * Creates the ConversationService of a chat session controller.
 */
interface ConversationServiceFactory {
    fun create(chatSessionController: SessionController): ConversationService

    companion object {
        fun create(chatSessionController: SessionController): ConversationService {
            val provider = System.getenv("COPILOT_CHAT_PROVIDER")
            // An unset variable gives null, which never equals "ChatGPT", so the mock is used.
            if (provider.equals("ChatGPT", ignoreCase = true)) {
                // A missing or blank key also falls back to the mock.
                val apiKey = System.getenv("OPENAI_API_KEY") ?: ""
                if (apiKey.isNotBlank()) {
                    return ChatGptConversationService(chatSessionController, apiKey)
                }
            }
            return MockConversationService(chatSessionController)
        }
    }
}

package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.session.SessionController

/**
 * Creates the ConversationService of a chat session controller.
 */
interface ConversationServiceFactory {
    fun create(chatSessionController: SessionController): ConversationService
}

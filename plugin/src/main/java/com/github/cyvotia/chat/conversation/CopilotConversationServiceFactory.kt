/*
 * Supplies the agent-backed conversation service, building a new one bound to the given session
 * controller on each create call.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.chat.session.SessionController

object CopilotConversationServiceFactory : ConversationServiceFactory {
    override fun create(chatSessionController: SessionController): ConversationService {
        return CopilotAgentConversationService(chatSessionController)
    }
}

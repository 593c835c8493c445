/*
 * A singleton factory that returns a new CopilotAgentConversationService on every call, each one
 * wrapping the SessionController it is given.
 */
package com.github.cyvotia.edit.conversation

import com.github.cyvotia.edit.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.edit.session.SessionController

object CopilotConversationServiceFactory : ConversationServiceFactory {
    override fun create(editSessionController: SessionController): ConversationService {
        return CopilotAgentConversationService(editSessionController)
    }
}

/*
 * Sends a reply request to the conversation service for the controller's current session. The
 * caller's progress handlers are combined with one that publishes progress events on the
 * controller's message bus.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.CopilotAgentProgressHandler
import com.github.cyvotia.agent.conversation.merge
import com.github.cyvotia.agent.message.CopilotAgentMessage

internal suspend fun CopilotAgentSessionController.sendMessageReply(request: CopilotAgentMessage, vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>) {
    // The bus-publishing handler is appended after the caller-supplied handlers, so the bus is
    // always notified even when no handlers are passed.
    conversationService.onReply(session, request, listOf(*progressHandlers, CopilotAgentProgressHandler(messageBus)).merge())
}

internal suspend fun sendMessageTask(
    requestController: CopilotAgentSessionController,
    requestMessage: CopilotAgentMessage,
    progressHandlers: Array<out ConversationProgressHandler<CopilotAgentConversationProgressEvent>>,
) = requestController.sendMessageReply(requestMessage, *progressHandlers)

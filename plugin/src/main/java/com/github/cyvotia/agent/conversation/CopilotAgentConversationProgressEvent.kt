/*
 * The events of an agent-mode conversation turn: begin, progress reports, and one end event
 * (complete, error, unauthorized or cancel).
 */
package com.github.cyvotia.agent.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue

sealed class CopilotAgentConversationProgressEvent : ConversationProgressEvent {
    data object Begin : CopilotAgentConversationProgressEvent()

    data class Progress(val value: ConversationProgressValue) : CopilotAgentConversationProgressEvent()

    data class Complete(val value: ConversationProgressValue) : CopilotAgentConversationProgressEvent()

    data class Error(val error: ConversationError) : CopilotAgentConversationProgressEvent()

    data class Unauthorized(val unauthorized: com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized) : CopilotAgentConversationProgressEvent()

    data object Cancel : CopilotAgentConversationProgressEvent()
}

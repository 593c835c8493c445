/*
 * Hands batches of agent-mode conversation events to abstract callbacks that a subclass
 * implements. Before the progress and completion callbacks, the event's conversation id goes to
 * onSyncConversationId, but only for a top-level turn with a non-blank id.
 */
package com.github.cyvotia.agent.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue

/**
 * Turns each agent-mode conversation event into one call: begin, progress, complete, error,
 * unauthorized or cancel. Progress and completion first sync the conversation id they carry.
 */
abstract class AbstractCopilotAgentConversationProgressHandler : ConversationProgressHandler<CopilotAgentConversationProgressEvent> {
    override fun on(events: List<CopilotAgentConversationProgressEvent>) {
        // Events are handled one at a time in list order, so a Begin earlier in the batch reaches
        // onBegin before the progress after it.
        for (event in events) {
            when (event) {
                is CopilotAgentConversationProgressEvent.Begin -> onBegin()
                is CopilotAgentConversationProgressEvent.Progress -> {
                    // The id is synced before onProgress, so the subclass already holds it when it
                    // handles the payload.
                    syncConversationId(event.value)
                    onProgress(event.value)
                }
                is CopilotAgentConversationProgressEvent.Complete -> {
                    syncConversationId(event.value)
                    onComplete(event.value)
                }
                is CopilotAgentConversationProgressEvent.Error -> onError(event.error)
                is CopilotAgentConversationProgressEvent.Unauthorized -> onUnauthorized(event.unauthorized)
                is CopilotAgentConversationProgressEvent.Cancel -> onCancel()
            }
        }
    }

    private fun syncConversationId(value: ConversationProgressValue) {
        // A blank id, or a sub-agent's event with a parent turn id, is skipped: id "abc" with no
        // parent turn is synced, but the same id with a parent turn is not.
        if (value.conversationId.isNotBlank() && value.parentTurnId == null) {
            onSyncConversationId(value.conversationId)
        }
    }

    abstract fun onUnauthorized(unauthorized: Unauthorized)

    abstract fun onBegin()

    abstract fun onError(error: ConversationError)

    abstract fun onProgress(progress: ConversationProgressValue)

    abstract fun onComplete(complete: ConversationProgressValue)

    abstract fun onSyncConversationId(conversationId: String)

    abstract fun onSyncModelInformation(modelName: String?, modelProviderName: String?, modelBillingMultiplier: String?)

    abstract fun onCancel()
}

/*
 * What a session hears of its agent conversation, published on the session's own message bus by
 * the progress handler. Every method does nothing unless a listener overrides it.
 */
package com.github.cyvotia.agent.conversation.listener

import com.github.cyvotia.agent.messageBus.Topic
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.conversation.agent.rpc.message.ContextSizeInfo
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.conversation.agent.rpc.message.Thinking
import com.github.cyvotia.chat.message.references.ChatReference

/**
 * Every callback that takes a parentTurnId takes it as nullable. The one exception is
 * onConversationIdReply.
 */
interface CopilotAgentConversationProgressListener {
    /**
     * The two-argument form below forwards here by default. A listener that overrides only this
     * one therefore receives both sub-agent and non-sub-agent conversation ids.
     */
    fun onConversationIdReply(conversationId: String) {}

    /**
     * A sub-agent's conversation id arrives here too; listeners that do not tell them apart get the
     * plain call.
     */
    fun onConversationIdReply(conversationId: String, isSubAgent: Boolean) = onConversationIdReply(conversationId)

    fun onTurnIdReply(turnId: String, parentTurnId: String?) {}

    /**
     * All three model details may be null. The billing multiplier arrives as a String, so any
     * listener that needs a number must parse it itself.
     */
    fun onModelInformationReply(modelName: String?, modelProviderName: String?, modelBillingMultiplier: String?) {}

    fun onSteps(steps: List<Step>, parentTurnId: String?) {}

    fun onConfirmationRequest(confirmationRequest: ConfirmationRequest) {}

    fun onNotifications(notifications: List<ChatNotification>) {}

    fun onReply(reply: String, annotations: List<ChatAnnotation>, parentTurnId: String?) {}

    fun onReferences(references: List<ChatReference>, parentTurnId: String?) {}

    fun onEditAgentRound(editAgentRound: AgentRound, parentTurnId: String?) {}

    fun onThinking(thinking: Thinking, parentTurnId: String?) {}

    /**
     * Only the parent turn id comes with this call. Any thinking a listener gathered from
     * onThinking can only be matched to it through that id.
     */
    fun onThinkingComplete(parentTurnId: String?) {}

    fun onContextSizeUpdated(contextSize: ContextSizeInfo) {}

    fun onFilter(message: String) {}

    /**
     * Only message is guaranteed non-null. The error code, reason and model names may each be
     * missing.
     */
    fun onError(message: String, errorCode: Int?, reason: String?, modelName: String?, modelProviderName: String?) {}

    /**
     * onCompleted and onCancel carry no turn or conversation id, so the call alone does not say
     * which turn ended.
     */
    fun onCompleted() {}

    fun onCancel() {}

    fun onSuggestedTitle(title: String) {}

    fun onUpdatedDocuments(updatedDocuments: List<UpdatedDocument>) {}

    companion object {
        @JvmField
        val TOPIC = Topic(CopilotAgentConversationProgressListener::class.java)
    }
}

package com.github.cyvotia.agent.conversation

import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.references.toChatReferences

/**
 * Progress handler for Copilot agent conversation.
 * Handles progress updates and forwards them to appropriate listeners via MessageBus.
 */
class CopilotAgentProgressHandler(
    private val messageBus: CopilotMessageBus,
    private val remoteAgentService: RemoteAgentService = RemoteAgentService()
) : AbstractCopilotAgentConversationProgressHandler() {
    /**
     * Last reported ids. A chunk triggers a reply only when its non-blank id differs from these.
     */
    private var turnId: String? = null
    private var conversationId: String? = null
    /**
     * Tracks whether a reasoning (thinking) block is currently active, to send onThinkingComplete when content transitions.
     */
    private var thinkingActive = false

    override fun onUnauthorized(unauthorized: Unauthorized) {
        // Retrieve agent definition from cache
        val remoteAgent = unauthorized.agentSlug?.let { remoteAgentService.getRemoteAgentBySlug(it) } ?: return
    }

    override fun onBegin() {
        // No-op
    }

    /**
     * Handles conversation errors during turn processing.
     */
    override fun onError(error: ConversationError) {
        // Filtered responses are reported only as filtered, without error details. A missing error
        // code is sent as 0. Both paths end the response with onCompleted.
        if (error.responseIsFiltered == true) {
            syncPublisher().onFilter(error.message)
        } else {
            // Forward error details to the listener
            syncPublisher().onError(
                message = error.message,
                errorCode = error.code?.toInt() ?: 0,
                reason = error.reason,
                modelName = error.modelName,
                modelProviderName = error.modelProviderName,
            )
        }

        syncPublisher().onCompleted()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // The id is reported only when it changes. Blank ids are ignored so they never overwrite a
        // known one. A parentTurnId marks a sub-agent conversation.
        if (conversationId != progress.conversationId && !progress.conversationId.isBlank()) {
            conversationId = progress.conversationId
            val isSubAgent = progress.parentTurnId != null
            syncPublisher().onConversationIdReply(conversationId!!, isSubAgent)
        }

        if (this.turnId != progress.turnId && !progress.turnId.isBlank()) {
            // Signal the listener that the current turn's thinking (reasoning) is complete
            if (thinkingActive) {
                syncPublisher().onThinkingComplete(progress.parentTurnId)
                thinkingActive = false
            }
            // Update the turn id when a new turn starts
            this.turnId = progress.turnId
            syncPublisher().onTurnIdReply(turnId!!, progress.parentTurnId)
        }

        // Compute whether any non-thinking content is present in this progress chunk
        val hasThinking = progress.thinking?.textContent?.isNotEmpty() == true
        // The chunk counts as non-thinking content if it has steps, visible reply text, edit
        // rounds or references. A reply hidden by hideText does not count.
        val hasNonThinkingContent = if (progress.steps.isNullOrEmpty() && (progress.reply.isNullOrBlank() || progress.hideText)) {
            // No steps, no reply — check if other non-thinking content is present
            !progress.editAgentRounds.isNullOrEmpty() || progress.references != null
        } else {
            true
        }

        // Update thinking (reasoning) content if present
        if (hasThinking) {
            // Any non-empty thinking text marks the block active. It stays active across chunks
            // until a turn change, or until a chunk with non-thinking content and no thinking
            // arrives.
            syncPublisher().onThinking(progress.thinking!!, progress.parentTurnId)
            thinkingActive = true
        }

        // If non-thinking content arrived while thinking was active, signal the listener
        // that the thinking (reasoning) block is now complete.
        if (!hasThinking && hasNonThinkingContent && thinkingActive) {
            thinkingActive = false
            syncPublisher().onThinkingComplete(progress.parentTurnId)
        }

        // Handle reference updates
        progress.references?.let { refs ->
            // Convert to chat references
            val chatReferences = refs.toChatReferences()
            if (chatReferences != null) {
                syncPublisher().onReferences(chatReferences, progress.parentTurnId)
            }
        }

        // Handle steps updates
        if (!progress.steps.isNullOrEmpty()) {
            syncPublisher().onSteps(progress.steps, progress.parentTurnId)
        }

        // Handle confirmation requests - user confirmation required before tool execution
        progress.confirmationRequest?.let { confirmationRequest ->
            syncPublisher().onConfirmationRequest(confirmationRequest)
        }

        // Handle notifications from server
        if (!progress.notifications.isNullOrEmpty()) {
            syncPublisher().onNotifications(progress.notifications)
        }

        // Handle reply updates - only send updates, completion is handled in onComplete
        if (progress.reply != null && !progress.hideText) {
            // A null reply sends nothing, but an empty one is still forwarded. Missing annotations
            // become an empty list.
            syncPublisher().onReply(progress.reply, progress.annotations ?: emptyList(), progress.parentTurnId)
        }

        // Each edit round is forwarded separately, in list order.
        progress.editAgentRounds?.forEach { toolResult ->
            syncPublisher().onEditAgentRound(toolResult, progress.parentTurnId)
        }

        // Handle context size updates
        progress.contextSize?.let { ctx ->
            syncPublisher().onContextSizeUpdated(ctx)
        }
    }


    override fun onComplete(complete: ConversationProgressValue) {
        // Handle document updates, falling back to the documents of the code edits
        (complete.updatedDocuments ?: complete.codeEdits?.map {
            it.updatedDocument
        })?.let { documents ->
            if (documents.isNotEmpty()) {
                syncPublisher().onUpdatedDocuments(documents)
            }
        }

        complete.suggestedTitle?.let {
            syncPublisher().onSuggestedTitle(it)
        }
        // Always finalize the response when a turn is complete
        syncPublisher().onCompleted()
    }

    override fun onSyncConversationId(conversationId: String) {
        // An unchanged id is not announced again. A synced id is always reported as not a
        // sub-agent.
        if (this.conversationId == conversationId) {
            return
        }
        this.conversationId = conversationId
        syncPublisher().onConversationIdReply(this.conversationId!!, false)
    }

    override fun onSyncModelInformation(
        modelName: String?,
        modelProviderName: String?,
        modelBillingMultiplier: String?
    ) {
        syncPublisher().onModelInformationReply(modelName, modelProviderName, modelBillingMultiplier)
    }

    override fun onCancel() {
        // Cancellation is announced before completion, just as onError ends with onCompleted.
        syncPublisher().onCancel()
        syncPublisher().onCompleted()
    }

    /**
     * Get the CopilotAgentConversationProgressListener publisher from the message bus.
     */
    private fun syncPublisher(): CopilotAgentConversationProgressListener {
        return messageBus.syncPublisher(CopilotAgentConversationProgressListener.TOPIC)
    }
}

/*
 * Each reply creates a new work-done token and registers a progress listener for it before sending
 * the request, so progress for the turn is caught from its start. The session id, set once a
 * create succeeds, decides between create and turn for later messages. Request promises are
 * collected so that cancelReplies can cancel them all.
 */
package com.github.cyvotia.edit.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.edit.conversation.ConversationProgressHandler
import com.github.cyvotia.edit.conversation.ConversationService
import com.github.cyvotia.edit.conversation.agent.rpc.FileInWorkingSet
import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationCreateCommand
import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationDestroyCommand
import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationTurnCommand
import com.github.cyvotia.edit.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.edit.message.EditMessage
import com.github.cyvotia.edit.message.workingSet.toFileEditReferences
import com.github.cyvotia.edit.session.SessionController
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.continueConversation
import com.github.cyvotia.lang.agent.createConversation
import com.github.cyvotia.lang.agent.destroyConversation
import com.github.cyvotia.lang.agent.registerProgressListener
import com.github.cyvotia.platform.utils.safelyDispose
import org.jetbrains.concurrency.CancellablePromise

/**
 * Sends edit messages to the agent as "editsConversation/create" (first message of the session) or
 * "editsConversation/turn", with the message's working set, and hands the turn's progress to the handler.
 */
class CopilotAgentConversationService(
    override val sessionController: SessionController,
    private val agent: CopilotAgentProcessService = CopilotAgentProcessService.getInstance(),
) : ConversationService {
    /**
     * Holds every request promise sent; cancelReplies cancels and empties it.
     */
    private val conversationProgressPromises = mutableListOf<CancellablePromise<*>>()

    override suspend fun onReply(message: EditMessage, handler: ConversationProgressHandler) {
        val workDoneToken = workDoneToken()

        // Events carrying another token return false and call no handler method.
        agent.registerProgressListener(ConversationProgress::class.java) { progress, disposable ->
            if (progress.token != workDoneToken) return@registerProgressListener false
            when {
                progress.isBegin() -> handler.onBegin(disposable)
                progress.isReport() -> handler.onProgress(progress.value)
                // Only a successful end disposes the subscription before onComplete. On an error
                // end the disposable stays with the handler, which received it in onBegin.
                progress.isEnd() -> {
                    val error = progress.value.error
                    if (error != null) {
                        handler.onError(error)
                    } else {
                        disposable.safelyDispose()
                        handler.onComplete(progress.value)
                    }
                }
            }
            true
        }

        val session = sessionController.session
        // The working set goes to the agent as URIs only, with content left null.
        val workingSet = message.workingSet.toFileEditReferences().map { FileInWorkingSet(it.uri) }
        try {
            val conversationId = session.id
            // A session without an id has no conversation yet, so the message goes out as a create
            // with a single turn. The id is stored when the create succeeds, and later messages
            // then go out as turns.
            val promise = if (conversationId == null) {
                agent.createConversation(EditsConversationCreateCommand(listOf(Turn(message.content)), workDoneToken, workingSet))
                    .also { created -> created.onSuccess { session.id = it.editsConversationId } }
            } else {
                agent.continueConversation(EditsConversationTurnCommand(message.content, conversationId, workDoneToken, workingSet))
            }
            conversationProgressPromises.add(promise)
        } catch (ex: Throwable) {
            sessionController.unlockSession()
            handler.onError(ConversationError(ex.message.orEmpty(), false, false))
        }
    }

    override fun cancelReplies() {
        // A promise whose cancel throws is skipped, so the others are still cancelled before the
        // list is cleared.
        conversationProgressPromises.forEach { runCatching { it.cancel() } }
        conversationProgressPromises.clear()
    }

    override fun destroyConversation(destroyConversationCommand: EditsConversationDestroyCommand): DestroyConversationResult =
        try {
            // Any exception from the call becomes an Error result instead of propagating.
            agent.destroyConversation(destroyConversationCommand)
            DestroyConversationResult.Success
        } catch (ex: Throwable) {
            DestroyConversationResult.Error(ex)
        }
}

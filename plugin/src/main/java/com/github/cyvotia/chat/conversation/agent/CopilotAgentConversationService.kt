/*
 * Sends chat messages to a conversation agent through the client and streams the agent's progress
 * back to a handler. Each reply gets a fresh work-done token, and a progress listener on the
 * client forwards only messages carrying that token. The message then goes out as a create command
 * if the session is not yet initialized, or as a turn command otherwise. The conversation id that
 * comes back is written into the session, and the reply's promise is kept so that cancelReplies
 * can cancel it. Rating, copying, inserting and deleting each wrap a single client call, and a
 * thrown exception or an already-rejected promise becomes a result value.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.session.ChatSessionManager

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.context.ConversationContextListener
import com.github.cyvotia.chat.conversation.agent.context.CopilotAgentConversationContextListener
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.references.toFileChatReferences
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.platform.utils.FileService
import com.github.cyvotia.platform.utils.isRejected
import com.github.cyvotia.platform.utils.safelyDispose
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import org.jetbrains.concurrency.CancellablePromise

/**
 * Every collaborator except the session controller has a default, so tests can pass their own
 * logger, client, file service or context listener.
 */
class CopilotAgentConversationService(
    override val sessionController: SessionController,
    private val log: Logger = GitHubLogger(CopilotAgentConversationService::class.java),
    private val client: CopilotAgentConversationClient = CopilotAgentConversationClient(),
    private val fileService: FileService = FileService(),
    contextListener: ConversationContextListener? = null,
) : ConversationService {
    /**
     * When no listener is passed, every instance built this way gets the same listener, which the
     * companion object creates once and caches.
     */
    private val contextListener: ConversationContextListener = contextListener ?: getDefaultContextListener()

    /**
     * Holds the promise of every message sent successfully from onReply. Entries are removed only
     * by cancelReplies, which cancels all of them and then empties the list.
     */
    private val conversationProgressPromises = mutableListOf<CancellablePromise<*>>()

    init {
        // Initializers run in declaration order, so this runs after the listener field above is
        // resolved. Each new instance calls start, including instances that share the cached
        // default listener.
        this.contextListener.start()
    }

    /**
     * Sends the message to the agent and forwards the progress of this request to the handler.
     *
     * If the session is not initialized yet, a new conversation is started; otherwise the existing one is continued.
     *
     * @param message The chat message to send.
     * @param handler Receives the progress, completion and errors of the reply.
     */
    override suspend fun onReply(message: ChatMessage, handler: ConversationProgressHandler) {
        // The token ties this reply's progress messages to this call, because the listener below
        // may also see progress for other tokens.
        val workDoneToken = workDoneToken()

        // The lambda returns true only when the message carries this reply's token and has been
        // handled. It returns false for every other token.
        val progressListener = client.registerProgressListener({ progress, disposable ->
            if (progress.token == workDoneToken) {
                when {
                    // The handler receives the registration's disposable when the reply begins, so
                    // it can unregister the listener itself.
                    progress.isBegin() -> handler.onBegin(disposable)
                    progress.isReport() -> {
                        // A remote agent that needs the user's authorization first says so in a report.
                        progress.value.unauthorized?.let { handler.onUnauthorized(it) }
                        handler.onProgress(progress.value)
                    }
                    progress.isEnd() -> {
                        // An end message with an error goes to onError and leaves the listener
                        // registered here. An end message without an error unregisters the
                        // listener first and then calls onComplete.
                        if (progress.value.error != null) {
                            handler.onError(progress.value.error)
                        } else {
                            disposable.safelyDispose()

                            handler.onComplete(progress.value)
                        }
                    }
                }

                true
            } else {
                false
            }
        }, ConversationProgress::class.java)

        // A follow-up is reduced to its id and type before it is sent; it is used only when an
        // existing conversation is continued.
        val sendMessageResult = sendMessageToAgent(message, workDoneToken, message.followUp?.toPartial())

        when (sendMessageResult) {
            is SendMessageToAgentResult.Success<*> -> {
                // The promise is kept only so that cancelReplies can reach it. Progress keeps
                // arriving through the listener, not through this promise.
                conversationProgressPromises.add(sendMessageResult.promise)
            }
            is SendMessageToAgentResult.Error -> {
                // No progress will arrive for this token, so the listener is removed and the
                // session is unlocked before the handler hears of the failure. The error text is
                // the exception message, or an empty string when the message is null.
                progressListener.safelyDispose()
                sessionController.unlockSession()

                handler.onError(
                    ConversationError(
                        sendMessageResult.cause.message.orEmpty(),
                        false,
                        false,
                    ),
                )
                return
            }
        }
    }

    /**
     * Branches on whether the session is initialized, and maps the create or continue result onto
     * a single result type that onReply can handle.
     */
    private fun sendMessageToAgent(
        message: ChatMessage,
        workDoneToken: String,
        followUp: PartialFollowUp?,
    ): SendMessageToAgentResult =
        if (sessionController.session.isNotInitialized) {
            when (val result = createConversation(message, workDoneToken)) {
                is CreateConversationResult.Error -> SendMessageToAgentResult.Error(cause = result.cause)
                is CreateConversationResult.Success -> SendMessageToAgentResult.Success(result.cancellablePromise)
            }
        } else {
            when (val result = continueConversation(message, workDoneToken, followUp)) {
                is ContinueConversationResult.Error -> SendMessageToAgentResult.Error(cause = result.cause)
                is ContinueConversationResult.Success -> SendMessageToAgentResult.Success(result.cancellablePromise)
            }
        }

    private fun createConversation(
        initialMessage: ChatMessage,
        workDoneToken: String,
    ): CreateConversationResult {
        // The create command carries the message text, the token, the skill ids of the context
        // listener as capabilities, one file reference per file chat reference, the current file
        // if any, and the agent slug if any.
        val createCommand =
            ConversationCreateCommand.forMessage(
                message = initialMessage.content,
                workDoneToken = workDoneToken,
                capabilities = Capabilities(this.contextListener.skillRegistry.skillIds),
                references = initialMessage.references.toFileChatReferences().map { FileReference(it.uri) },
                doc = this.getCurrentDocument(),
                agentSlug = initialMessage.agent?.slug,
            )

        try {
            val promise = this.client.createConversation(createCommand)

            // A promise that is already rejected when it is returned is reported at once, without
            // callbacks, and is not kept for cancellation.
            if (promise.isRejected) {
                return CreateConversationResult.PromiseRejectedError()
            }

            promise.onError {
                log.warn(it)
            }
            promise.onSuccess {
                // The id is written only when the promise succeeds, so a turn sent before then
                // carries the session's previous value.
                this.sessionController.session.conversationId = it.conversationId
            }

            return CreateConversationResult.Success(promise)
        } catch (ex: Throwable) {
            return CreateConversationResult.Error(ex)
        }
    }

    private fun continueConversation(
        message: ChatMessage,
        workDoneToken: String,
        followUp: PartialFollowUp? = null,
    ): ContinueConversationResult {
        // The session's current conversation id is sent as the conversationId of the turn.
        val sessionId = this.sessionController.session.conversationId
        val content = message.content
        val references: List<Reference> = message.references.toFileChatReferences().map { FileReference(it.uri) }

        val continueCommand =
            ConversationTurnCommand(
                message = content,
                conversationId = sessionId,
                workDoneToken = workDoneToken,
                followUp = followUp,
                references = references,
                doc = this.getCurrentDocument(),
                agentSlug = message.agent?.slug,
            )

        return try {
            val promise = this.client.continueConversation(continueCommand)

            if (promise.isRejected) {
                return ContinueConversationResult.PromiseRejectedError()
            }

            promise.onError {
                log.warn(it)
            }
            promise.onSuccess {
                // The id returned for the turn replaces the one stored in the session.
                this.sessionController.session.conversationId = it.conversationId
            }

            ContinueConversationResult.Success(promise)
        } catch (ex: Throwable) {
            ContinueConversationResult.Error(ex)
        }
    }

    /**
     * Cancels all ongoing conversation progress promises.
     *
     * Each promise is cancelled, failures are logged, and the list is cleared afterwards.
     */
    override fun cancelReplies() {
        conversationProgressPromises.forEach {
            // Each cancel has its own try, so one failing promise is logged and the others are
            // still cancelled.
            try {
                it.cancel()
            } catch (e: Exception) {
                log.warn(e)
            }
        }

        // The list is cleared after the loop, including promises whose cancel threw.
        conversationProgressPromises.clear()
    }

    override fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult =
        try {
            val conversationRatingCommand =
                ConversationRatingCommand.forMessage(
                    message = chatMessage,
                    doc = this.getCurrentDocument(),
                )
            val promise = this.client.rateConversationMessage(conversationRatingCommand)

            if (promise.isRejected) {
                return RateConversationMessageResult.PromiseRejectedError()
            }

            promise.onError {
                log.warn(it)
            }
            promise.onSuccess {
                log.info("Successfully rated message: $it")
            }
            // The rating is kept with the stored turn, so the conversation shows it when opened again.
            (sessionController.chatSessionManager as? ChatSessionManager)?.onRating(chatMessage)
            // Success means only that the request was sent and the promise was not already
            // rejected. A later rejection is only logged.
            RateConversationMessageResult.Success
        } catch (e: Exception) {
            RateConversationMessageResult.Error(e)
        }

    override fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult =
        try {
            // The current file is set on the caller's command object itself before it is sent. The
            // field becomes null when no file is open.
            copyCodeBlockCommand.doc = this.getCurrentDocument()
            val promise = this.client.copyCodeBlock(copyCodeBlockCommand)

            if (promise.isRejected) {
                return CopyCodeBlockResult.PromiseRejectedError()
            }

            promise.onError {
                log.warn(it)
            }
            promise.onSuccess {
                log.info("Successfully copied code block: $it")
            }
            CopyCodeBlockResult.Success
        } catch (e: Exception) {
            CopyCodeBlockResult.Error(e)
        }

    override fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult =
        try {
            // As with copying, the caller's command is changed in place to carry the current file.
            insertCodeBlockCommand.doc = this.getCurrentDocument()
            val promise = this.client.insertCodeBlock(insertCodeBlockCommand)

            if (promise.isRejected) {
                return InsertCodeBlockResult.PromiseRejectedError()
            }

            promise.onError {
                log.warn(it)
            }
            promise.onSuccess {
                log.info("Successfully inserted code block: $it")
            }
            InsertCodeBlockResult.Success
        } catch (e: Exception) {
            InsertCodeBlockResult.Error(e)
        }

    override fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult =
        try {
            // Unlike the copy, insert and rating calls, this one attaches no current document and
            // sends the command as given.
            val promise = this.client.deleteTurn(deleteTurnCommand)

            if (promise.isRejected) {
                return DeleteTurnResult.PromiseRejectedError()
            }

            promise.onError {
                log.warn(it)
            }
            promise.onSuccess {
                log.info("Successfully deleted turn: $it")
            }
            DeleteTurnResult.Success
        } catch (e: Exception) {
            DeleteTurnResult.Error(e)
        }

    /**
     * Only the id and type of the follow-up are passed on to the agent.
     */
    private fun ChatFollowUp.toPartial() = PartialFollowUp(id, type)

    /**
     * Returns null when no file is current, and the commands then go out without a document.
     */
    private fun getCurrentDocument(): Document? = this.fileService.currentFile?.let { Document(it.uri) }

    companion object {
        /**
         * Shared by all instances in the process, and set only by getDefaultContextListener.
         */
        private var agentContextListener: ConversationContextListener? = null

        /**
         * Synchronized so that concurrent constructors create at most one default listener. Later
         * calls return the cached instance.
         */
        @Synchronized
        private fun getDefaultContextListener(): ConversationContextListener =
            agentContextListener ?: CopilotAgentConversationContextListener().also { agentContextListener = it }
    }
}

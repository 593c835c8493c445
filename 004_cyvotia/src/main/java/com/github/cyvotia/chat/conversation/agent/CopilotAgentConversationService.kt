/*
 * Sends chat replies and message actions to an agent through a conversation client and turns each
 * outcome into a result type for the caller. A reply either starts a new conversation, replaying
 * the session's earlier successful turns, or continues the existing one by its stored conversation
 * id. The choice depends on whether the session is initialized. Each reply gets a fresh work-done
 * token that filters the client's progress events down to that reply. The reply's promise is kept
 * so cancelReplies can cancel it later. Rating, copying, inserting and deleting all follow one
 * pattern: send a command, treat an already rejected promise as its own result, and only log how
 * the call later settles.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.context.ConversationContextListener
import com.github.cyvotia.chat.conversation.agent.context.CopilotAgentConversationContextListener
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.turnsBuilder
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
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.platform.utils.FileService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.isRejected
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

import org.jetbrains.concurrency.CancellablePromise

/**
 * Every collaborator except the session controller has a default, so tests can pass their own
 * logger, client, file service or context listener.
 */
class CopilotAgentConversationService internal constructor(
    override val sessionController: SessionController,
    private val log: Logger = GitHubLogger(CopilotAgentConversationService::class.java),
    private val client: CopilotAgentConversationClient = CopilotAgentConversationClient(),
    private val fileService: FileService = FileService(),
    contextListener: ConversationContextListener? = null
) : ConversationService {

    /**
     * With no listener passed in, the listener cached on the companion object is used, so every
     * instance built this way shares one listener.
     */
    private val contextListener = contextListener ?: getDefaultContextListener()
    /**
     * Holds the promises of replies that were sent successfully; they stay here until
     * cancelReplies cancels and clears them.
     */
    private val conversationProgressPromises = mutableListOf<CancellablePromise<*>>()

    companion object {
        // Created lazily on first need and reused after that.
        private var agentContextListener: ConversationContextListener? = null
        private fun getDefaultContextListener(): ConversationContextListener {
            return agentContextListener ?: CopilotAgentConversationContextListener().also {
                agentContextListener = it
            }
        }
    }

    /**
     * Started during construction, because createConversation later reads its skill registry.
     */
    init {
        this.contextListener.start()
    }

    override suspend fun onReply(
        message: ChatMessage,
        handler: ConversationProgressHandler
    ) {
        // A fresh token per reply, so progress from another reply running at the same time is not
        // passed to this handler.
        val workDoneToken = workDoneToken()
        // Forward only the progress that belongs to this reply
        val progressListener = client.registerProgressListener<ConversationProgress> { progress ->
            if (progress.workDoneToken == workDoneToken) {
                handler.onProgress(progress)
            }
        }

        // The follow-up is converted only when the message carries one; otherwise null is sent.
        when (val result = sendMessageToAgent(message, workDoneToken, message.followUp?.toPartial())) {
            is SendMessageToAgentResult.Success -> {
                conversationProgressPromises.add(result.promise)
            }
            is SendMessageToAgentResult.Error -> {
                // When sending fails no progress will come, so the listener is dropped and the
                // session unlocked before the handler hears of the error; a null exception message
                // becomes an empty string.
                progressListener.dispose()
                sessionController.unlockSession()
                handler.onError(ConversationError(result.cause.message ?: "", false, false))
            }
        }
    }

    private fun sendMessageToAgent(
        message: ChatMessage,
        workDoneToken: String,
        followUp: PartialFollowUp?
    ): SendMessageToAgentResult {
        // An uninitialized session has no conversation on the agent side yet, so the agent must
        // first create one with the full history.
        return if (sessionController.session.isNotInitialized()) {
            when (val result = createConversation(workDoneToken, message, sessionController.session.messages)) {
                is CreateConversationResult.Error -> SendMessageToAgentResult.Error(result.cause)
                is CreateConversationResult.Success -> SendMessageToAgentResult.Success(result.cancellablePromise)
            }
        } else {
            when (val result = continueConversation(message, workDoneToken, followUp)) {
                is ContinueConversationResult.Error -> SendMessageToAgentResult.Error(result.cause)
                is ContinueConversationResult.Success -> SendMessageToAgentResult.Success(result.cancellablePromise)
            }
        }
    }

    private fun createConversation(
        workDoneToken: String,
        initialMessage: ChatMessage,
        persistedMessages: List<ChatMessage>
    ): CreateConversationResult {
        // Only messages whose status is ok are replayed: queries become requests, responses become
        // responses, and other types are skipped. The new message is appended last. For example,
        // ok query "a", ok response "b", a failed query "c" and a new message "d" give request a,
        // response b, request d.
        val turns = turnsBuilder {
            persistedMessages.forEach {
                if (it.status.isOk()) {
                    when (it.type) {
                        ChatMessageType.QUERY -> addRequest(it.content)
                        ChatMessageType.RESPONSE -> addResponse(it.content)
                        else -> {}
                    }
                }
            }
            addRequest(initialMessage.content)
        }

        // Tells the agent which skills the context listener offers, by their ids.
        val capabilities = Capabilities(contextListener.skillRegistry.getSkillIds())

        val references = Reference.fromVirtualFiles(initialMessage.references)
        val currentDocument = getCurrentDocument()

        // Null when no workspace folder can be derived from the best project.
        val workspaceUri =
            AgentWorkspaceFolders.asWorkspaceFolder(ProjectUtils.getBestProject())?.uri?.uri
        val command = ConversationCreateCommand(
            turns = turns,
            workDoneToken = workDoneToken,
            capabilities = capabilities,
            references = references,
            doc = currentDocument,
            workspaceFolder = workspaceUri
        )

        return try {
            val promise = client.createConversation(command)
            when {
                // A promise that is already rejected is reported at once, without attaching
                // handlers.
                promise.isRejected() -> CreateConversationResult.PromiseRejectedError()
                else -> {
                    promise.onError { t ->
                        log.warn(t)
                    }
                    // Storing the returned id is what lets later replies go through
                    // continueConversation.
                    promise.onSuccess { t ->
                        sessionController.session.conversationId = t.conversationId
                    }
                    // Returned while the request may still be running; the caller gets the promise
                    // to track or cancel it.
                    return CreateConversationResult.Success(promise)
                }
            }
        } catch (ex: Throwable) {
            // Any Throwable raised while sending, not only an Exception, becomes an Error result
            // that onReply reports to the handler.
            CreateConversationResult.Error(ex)
        }
    }

    private fun continueConversation(
        message: ChatMessage,
        workDoneToken: String,
        followUp: PartialFollowUp? = null
    ): ContinueConversationResult {
        // Set by an earlier successful create or continue call.
        val conversationId = sessionController.session.conversationId
        val turn = message.content
        val references = Reference.fromVirtualFiles(message.references)
        val currentDoc = getCurrentDocument()

        val workspaceUri = AgentWorkspaceFolders.asWorkspaceFolder(ProjectUtils.getBestProject())?.uri?.uri
        val command = ConversationTurnCommand(turn, conversationId, workDoneToken, followUp, references, currentDoc, workspaceUri)
        return try {
            val promise = client.continueConversation(command)
            when {
                promise.isRejected() -> ContinueConversationResult.PromiseRejectedError()
                else -> {
                    promise.onError {
                        log.warn(it)
                    }
                    promise.onSuccess {
                        // The id is rewritten with whatever the agent returns for this turn.
                        sessionController.session.conversationId = it.conversationId
                    }
                    return ContinueConversationResult.Success(promise)
                }
            }
        } catch (ex: Throwable) {
            ContinueConversationResult.Error(ex)
        }
    }

    override fun cancelReplies() {
        this.conversationProgressPromises.forEach {
            // Each cancel has its own try, so one failing promise does not stop the others from
            // being cancelled.
            try {
                it.cancel()
            } catch (ex: Exception) {
                log.warn(ex)
            }
        }

        // Cleared afterwards, so a later call does not cancel these promises again.
        this.conversationProgressPromises.clear()
    }

    override fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult {
        return try {
            // The rating carries the currently open document along with the message.
            val command = ConversationRatingCommand.forMessage(
                chatMessage,
                getCurrentDocument()
            )
            val promise = client.rateConversationMessage(command)
            when {
                promise.isRejected() -> RateConversationMessageResult.PromiseRejectedError()
                else -> {
                    promise.onError {
                        log.warn(it)
                    }
                    promise.onSuccess {
                        log.info("Successfully rated message: $it")
                    }
                    // Success means only that the request was sent; how it settles is just logged.
                    return RateConversationMessageResult.Success
                }
            }
        } catch (ex: Exception) {
            // Unlike conversation creation, only Exceptions are caught here.
            RateConversationMessageResult.Error(ex)
        }
    }

    override fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult {
        return try {
            // This sets the document on the caller's own command object rather than on a copy.
            val command = copyCodeBlockCommand.also {
                it.doc = getCurrentDocument()
            }
            val promise = client.copyCodeBlock(command)
            when {
                promise.isRejected() -> CopyCodeBlockResult.PromiseRejectedError()
                else -> {
                    promise.onError {
                        log.warn(it)
                    }
                    promise.onSuccess {
                        log.info("Successfully copied code block: $it")
                    }
                    // As with rating, the result does not wait for the agent's answer.
                    return CopyCodeBlockResult.Success
                }
            }
        } catch (ex: Exception) {
            CopyCodeBlockResult.Error(ex)
        }
    }

    override fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult {
        return try {
            val command = insertCodeBlockCommand.also {
                // Sets the current document on the passed command in place, the same way
                // copyCodeBlock does.
                it.doc = getCurrentDocument()
            }
            val promise = client.insertCodeBlock(command)
            when {
                promise.isRejected() -> InsertCodeBlockResult.PromiseRejectedError()
                else -> {
                    promise.onError {
                        log.warn(it)
                    }
                    promise.onSuccess {
                        log.info("Successfully inserted code block: $it")
                    }
                    // Returned before the promise settles; failures afterwards only reach the log.
                    return InsertCodeBlockResult.Success
                }
            }
        } catch (ex: Exception) {
            InsertCodeBlockResult.Error(ex)
        }
    }

    override fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult {
        return try {
            // Unlike the other commands, a turn deletion is sent without the current document.
            val promise = client.deleteTurn(deleteTurnCommand)
            when {
                promise.isRejected() -> DeleteTurnResult.PromiseRejectedError()
                else -> {
                    promise.onError {
                        log.warn(it)
                    }
                    promise.onSuccess {
                        log.info("Successfully deleted turn: $it")
                    }
                    return DeleteTurnResult.Success
                }
            }
        } catch (ex: Exception) {
            // A failure while building or sending the request is reported as an Error result;
            // later failures are only logged.
            DeleteTurnResult.Error(ex)
        }
    }

    /**
     * Only the follow-up's id and type are sent to the agent.
     */
    private fun ChatFollowUp.toPartial(): PartialFollowUp {
        return PartialFollowUp(
            uuid = this.id,
            type = this.type
        )
    }

    private fun getCurrentDocument(): Document? {
        // Null when no file is currently open, in which case commands carry no document.
        return fileService.currentFile?.let { Document(it.uri) }
    }
}

/*
 * Runs chat replies through the Copilot Agent process. Each user message becomes a JSON-RPC
 * command, and the agent's progress notifications are streamed back to a handler. A
 * ConversationState is kept per session id, holding the context, the progress-listener disposables
 * and the cancellable promises of sent commands. onReply gets or creates the context, registers a
 * filtered progress listener, then sends a create or continue command. cancelReplies drops that
 * state, disposing listeners and cancelling promises, while destroyConversation first sends a
 * destroy command, then does the same and disposes the context.
 */
package com.github.cyvotia.agent.conversation.agent

import com.github.cyvotia.agent.conversation.ConversationProgressEvent
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.ConversationService
import com.github.cyvotia.agent.session.Session
import com.github.cyvotia.chat.conversation.agent.RetryConversationHandler
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.registerProgressListener
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise
import org.jetbrains.concurrency.Promise
import kotlinx.coroutines.runBlocking

/**
 * An abstract [ConversationService], that uses the Copilot Agent.
 */
abstract class AbstractCopilotAgentConversationService<TSession : Session, TMessage, TConversationProgressEvent: ConversationProgressEvent, TConversationContext: ConversationContext<TRpcProgress>, TRpcProgress: Any> (
    private val rpcProgressClass: Class<TRpcProgress>
) : ConversationService<TSession, TMessage, TConversationProgressEvent> {

    /**
     * The service is looked up once, when the instance is constructed; if the application has none
     * registered, construction fails with a RuntimeException naming the class and its classloader.
     */
    private val agentService: CopilotAgentProcessService =
        ApplicationManager.getApplication().getService(CopilotAgentProcessService::class.java)
            ?: throw RuntimeException("Cannot find service ${CopilotAgentProcessService::class.java.name} (classloader: ${CopilotAgentProcessService::class.java.classLoader}")

    /**
     * Keyed by session id; an entry exists from the first onReply of a session until cancelReplies
     * removes it, so its presence is what marks a conversation as ongoing here.
     */
    private val conversationContextStates = mutableMapOf<String, ConversationState<TSession, TConversationContext>>()

    /**
     * Holds the resend of the last turn refused for sign-in until the agent's auth notification.
     */
    private val retryConversationHandler = RetryConversationHandler().also { it.start() }

    /**
     * Creates a new [ConversationContext].
     */
    abstract fun createConversationContext(session: TSession): TConversationContext

    /**
     * Reuses the [ConversationContext] of an existing conversation for the session, refreshed for a new turn.
     * Otherwise, a fresh context is created and stored.
     */
    private fun refreshOrCreateConversationContext(session: TSession): TConversationContext {
        val state = conversationContextStates[session.id]
        // A stored state means an earlier turn happened, so the same context object is returned
        // after refreshForNewTurn, letting the agent-side conversation continue instead of
        // starting over.
        if (state != null) {
            // Existing conversation
            return state.context.also { it.refreshForNewTurn() }
        }

        // We have no saved conversation
        val context = createConversationContext(session)

        // Register as child disposable so it is automatically disposed when the session is disposed
        Disposer.register(session, context)
        // Both lists start empty; onReply appends listener disposables and command promises to
        // them so that cancelReplies can later tear everything down for this session.
        conversationContextStates[session.id] = ConversationState(session, context, mutableListOf(), mutableListOf())

        return context
    }

    /**
     * Converts an RPC progress object into a [ConversationProgressEvent]. Returns null if the progress does not
     * fit any progress event, it will then be skipped.
     */
    abstract fun convertToProgressEvent(
        context: TConversationContext,
        rpcProgress: TRpcProgress,
        disposable: Disposable
    ): List<TConversationProgressEvent>

    /**
     * Converts the completion result of [agentService.executeCommand] to a [ConversationProgressEvent].
     */
    abstract fun convertToProgressEvent(result: ExecuteCommandResult): Promise<List<TConversationProgressEvent>>

    /**
     * Registers the listener before sending the command, so progress the agent emits for this turn
     * can already be received when the command goes out.
     */
    override suspend fun onReply(session: TSession, message: TMessage, handler: ConversationProgressHandler<TConversationProgressEvent>) {
        val context = refreshOrCreateConversationContext(session)

        // Progress objects sent by the Agent are forwarded to the handler of this conversation.
        val progressConnection = agentService.registerProgressListener(rpcProgressClass) { rpcProgress, disposable ->
            if (!context.isRpcProgressAcceptable(rpcProgress)) {
                // If false, the progress object is not valid for the current conversation and is skipped.
                return@registerProgressListener false
            }
            // A null result from the converter means the progress fits no event, so the handler is
            // simply not called for it.
            convertToProgressEvent(context, rpcProgress, disposable).let { handler.on(it) }

            // Auto-Dispose the listener if context.isLastProgress
            if (context.isLastProgress(rpcProgress)) {
                // Once the context reports the final progress of a turn, the listener disposes
                // itself, so further notifications are no longer routed through this turn's
                // handler.
                Disposer.dispose(disposable)
            }

            // The boolean tells whether this listener accepted the progress; false is returned
            // above for progress the context rejects.
            return@registerProgressListener true
        }
            .also { disposable -> conversationContextStates[session.id]?.let { state -> state.progressConnections.add(disposable) } }
            // If the disposable of the context is disposed, stop writing messages into the Handler
            .also { disposable -> Disposer.register(context, disposable) }

        // The completion result of the command is converted into a progress event, too
        val result = sendMessageToAgent(context, message)
        // A refused turn gets no progress. One refused because the user was not signed in is sent
        // again when the agent tells that the user signed in.
        (result as? ExecuteCommandResult.Success)?.cancellablePromise?.onError { cause ->
            Disposer.dispose(progressConnection)
            if ((cause as? JsonRpcErrorException)?.code == NOT_SIGNED_IN_ERROR_CODE) {
                retryConversationHandler.rememberCallback {
                    retryConversationHandler.rememberCallback {}
                    if (conversationContextStates[session.id]?.context === context) {
                        runBlocking { onReply(session, message, handler) }
                    }
                }
            }
        }
        // Called for both Success and Error results, so a command that could not be sent can still
        // surface to the handler as an event.
        convertToProgressEvent(result)
            .then { handler.on(it) }

        // Cancelling Promises should be possible (here too)
        result.also {
            // Only Success carries a promise to cancel later; an Error has nothing pending, so it
            // is not recorded.
            // A command that could not be sent leaves no turn to listen for, so its listener goes too.
            when (it) {
                is ExecuteCommandResult.Error -> Disposer.dispose(progressConnection)
                is ExecuteCommandResult.Success -> conversationContextStates[session.id]?.let { state -> state.promises.add(it.cancellablePromise) }
            }
        }
    }

    abstract fun generateCreateConversationCommand(context: TConversationContext, message: TMessage): JsonRpcCommand<*>

    abstract fun generateContinueConversationCommand(context: TConversationContext, message: TMessage): JsonRpcCommand<*>

    abstract fun generateDeleteTurnCommand(context: TConversationContext, message: TMessage): JsonRpcCommand<*>

    override fun deleteTurn(session: TSession, message: TMessage) {
        val context = conversationContextStates[session.id]?.context ?: createConversationContext(session).also { Disposer.register(session, it) }
        executeCommand(generateDeleteTurnCommand(context, message))
    }

    /**
     * Sends the message. If the Conversation is not initialized, sends
     * a [generateCreateConversationCommand]. Otherwise, a [generateContinueConversationCommand] is
     * sent.
     */
    private fun sendMessageToAgent(context: TConversationContext, message: TMessage): ExecuteCommandResult {
        // On the first turn isConversationInitialized is false and a create command is built;
        // every later turn on the same context gets a continue command.
        val command = when (context.isConversationInitialized) {
            true -> generateContinueConversationCommand(context, message)
            false -> generateCreateConversationCommand(context, message)
        }
        return executeCommand(command)
    }

    /**
     * Tries to execute the command.
     *
     * @return [ExecuteCommandResult.Success] with the promise of the command, or an [ExecuteCommandResult.Error]
     *  if the command could not be sent.
     */
    private fun executeCommand(command: JsonRpcCommand<*>): ExecuteCommandResult {
        // Two outcomes: the promise yields Success, with a warning logged on error and a debug
        // line on success, also when it is already rejected (the agent's error answer may come
        // before this returns; its error still reaches the handlers); any exception thrown while
        // sending yields an Error wrapping it.
        try {
            val promise = agentService.executeCommand(command)
            promise.onError { error ->
                Logger.getInstance(CancellablePromise::class.java).warn(error)
            }
            promise.onSuccess {
                Logger.getInstance(CancellablePromise::class.java).debug("Command executed: $command")
            }
            return ExecuteCommandResult.Success(promise)
        } catch (ex: Exception) {
            return ExecuteCommandResult.Error(ex)
        }
    }

    override fun cancelReplies(session: TSession) {
        // Removing the state first makes a repeated call a no-op and makes the next onReply create
        // a fresh context.
        val state = conversationContextStates.remove(session.id) ?: return

        // Dispose the listeners.
        // TODO: is this ok, as we pass the disposable to convertTo* ?
        for (progressConnection in state.progressConnections) {
            // Each dispose and cancel has its own try, so one failure is only logged and the
            // remaining connections and promises are still processed.
            try {
                Disposer.dispose(progressConnection)
            } catch (ex: Exception) {
                Logger.getInstance(AbstractCopilotAgentConversationService::class.java).warn(ex)
            }
        }

        // Cancel unfinished promises
        for (promise in state.promises) {
            try {
                promise.cancel()
            } catch (ex: Exception) {
                Logger.getInstance(AbstractCopilotAgentConversationService::class.java).warn(ex)
            }
        }
    }

    /**
     * Generates a command to destroy the conversation.
     *
     * This is used in [destroyConversation] to stop the conversation on the Agent.
     */
    abstract fun generateDestroyConversationCommand(context: TConversationContext): JsonRpcCommand<*>

    override fun destroyConversation(session: TSession) {
        // Does nothing when the session has no conversation state, e.g. after cancelReplies
        // already ran.
        val state = conversationContextStates[session.id] ?: return
        val command = generateDestroyConversationCommand(state.context)
        // The destroy command's result is not stored in the promise list, so the cancelReplies
        // call that follows does not cancel it.
        executeCommand(command)
        cancelReplies(session)
        // The context was read from the state before cancelReplies removed it, so it can still be
        // disposed here; listener disposables registered under it in onReply go with it.
        Disposer.dispose(state.context)
    }

    /**
     * The lists are held by reference, so additions made in onReply through the map entry are the
     * same ones cancelReplies iterates.
     */
    private data class ConversationState<TSession, TConversationContext: ConversationContext<*>>(
        val session: Session,
        val context: TConversationContext,

        val progressConnections: MutableList<Disposable>,
        // TODO: getter/setter add/remove for promises etc
        val promises: MutableList<CancellablePromise<*>>
    )

    // TODO: move this into the parent class and composition into subclasses?
    sealed class ExecuteCommandResult {
        class Success(val cancellablePromise: CancellablePromise<*>) : ExecuteCommandResult()
        /** Holds the cause of a failed send. */
        open class Error(val cause: Throwable) : ExecuteCommandResult()
    }

    private companion object {
        /** The agent's error code for a request that needs a signed-in user. */
        const val NOT_SIGNED_IN_ERROR_CODE = 1000
    }
}

package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

/**
 * A client for the conversation commands of the Copilot agent.
 *
 * Abstracts away the agent service by forwarding each command to it.
 *
 */
internal class ConversationClient : CopilotAgentConversationClient {

    /**
     * The agent service is looked up once, when the client is created, and every command below is
     * forwarded to that same instance.
     */
    private val agentService = CopilotAgentProcessService.getInstance()

    /**
     * @return true if the Copilot Agent is currently running
     */
    override fun isAgentRunning(): Boolean = agentService.isRunning()

    /**
     * @return requests the persistence path of the Conversation Service
     */
    override fun persistencePath(): CancellablePromise<ConversationPersistenceResponse> =
        agentService.executeCommand(ConversationPersistenceCommand())

    /**
     * Creates a new conversation
     *
     * @param command the conversation create command
     * @return the asynchronous result of the creation
     */
    override fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse> =
        agentService.executeCommand(command)

    /**
     * Continues an existing conversation
     *
     * @param command a new conversation turn command to continue sending messages
     * @return the asynchronous result of the turn
     */
    override fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse> =
        agentService.executeCommand(command)

    /**
     * Sends a rating for a conversation message.
     *
     * @param command the conversation message rating command
     * @return the response sent by the agent
     */
    override fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Sends a copy code block command to the Conversation Service
     *
     * @param command the conversation copy code block command
     * @return the response sent by the agent
     */
    override fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Sends an insert code block command to the Conversation Service
     *
     * @param command the conversation insert code block command
     * @return the response sent by the agent
     */
    override fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Requests the prompt templates
     *
     * @param command the conversation templates command
     * @return the requested prompt templates
     */
    override fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>> =
        agentService.executeCommand(command)

    /**
     * Deletes a turn in the conversation
     *
     * @param command the delete conversation turn command
     * @return the response sent by the agent
     */
    override fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Registers a listener for "$/progress" notifications of the agent. Each notification
     * is parsed into [messageClass] before it is handed to the listener.
     *
     * @param listener the listener to listen for notification responses
     * @param messageClass the class the notification is parsed into
     * @return a disposable that unregisters the listener
     */
    override fun <T> registerProgressListener(
        listener: (T, Disposable) -> Boolean,
        messageClass: Class<T>
    ): Disposable {

        // Each registration gets its own disposable, so disposing it removes only this listener
        // and leaves other progress listeners registered.
        val listenerDisposable = Disposer.newDisposable()

        // The listener's lifetime is tied to listenerDisposable. The name check trims and ignores
        // case, so " $/Progress " matches as well as "$/progress".
        agentService.addNotificationListener(listenerDisposable) { name, message ->
            if (name.trim().equals("$/progress", ignoreCase = true)) {
                // The notification is parsed into messageClass only after its name has matched, so
                // other notifications are never parsed into T.
                val errorResponse = JsonRPC.parseResponse<T>(
                    message,
                    messageClass
                )

                // The listener receives its own disposable, so it can unregister itself from
                // inside the callback, for example once the last progress message arrives. Its
                // Boolean result is returned unchanged.
                listener(errorResponse, listenerDisposable)
            } else {
                // Every notification that is not a progress notification is answered with false,
                // and the listener is not called.
                false
            }
        }

        // The caller owns this disposable. The listener stays registered until it is disposed.
        return listenerDisposable
    }
}

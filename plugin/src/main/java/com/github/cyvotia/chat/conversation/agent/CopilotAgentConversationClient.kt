package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCompressCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCompressResult
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpCompletePromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpGetPromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpPromptMessage
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.CancellablePromise

/**
 * Contract for sending conversation commands to the Copilot agent and for receiving its progress
 * notifications. Every command method returns a CancellablePromise that completes with the agent's
 * response, typed per command. A progress listener receives each notification parsed into the
 * requested class, together with the Disposable returned by its registration. Disposing that
 * Disposable, whether by the caller or from inside the listener, ends the registration.
 * ConversationClient implements this by forwarding each command unchanged to the agent process
 * service.
 */
interface CopilotAgentConversationClient {

    /**
     * @return true if the Copilot Agent is currently running
     */
    fun isAgentRunning(): Boolean

    /**
     * @return requests the persistence path of the Conversation Service
     */
    fun persistencePath(): CancellablePromise<ConversationPersistenceResponse>

    /**
     * Creates a new conversation
     *
     * @param command the conversation create command
     * @return the asynchronous result of the creation
     */
    fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse>

    /**
     * Continues an existing conversation
     *
     * @param command a new conversation turn command to continue sending messages
     * @return the asynchronous result of the turn
     */
    fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse>

    /**
     * Sends a rating for a conversation message.
     *
     * @param command the conversation message rating command
     * @return the response sent by the agent
     */
    fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String>

    /**
     * Sends a copy code block command to the Conversation Service
     *
     * @param command the conversation copy code block command
     * @return the response sent by the agent
     */
    fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String>

    /**
     * Sends an insert code block command to the Conversation Service
     *
     * @param command the conversation insert code block command
     * @return the response sent by the agent
     */
    fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String>

    /**
     * Requests the prompt templates
     *
     * @param command the conversation templates command
     * @return the requested prompt templates
     */
    fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>>

    /**
     * Deletes a turn in the conversation
     *
     * @param command the delete conversation turn command
     * @return the response sent by the agent
     */
    fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String>

    /**
     * Registers a listener for progress notifications
     *
     * @param listener the listener to listen for notification responses
     * @param messageClass the class the notification is parsed into
     * @return a disposable that unregisters the listener
     */
    fun checkPreconditions(forceCheck: Boolean = false, skipAppIdCheck: Boolean = false): CancellablePromise<Preconditions>

    fun destroyConversation(command: ConversationDestroyCommand): CancellablePromise<String>

    fun compressConversation(command: ConversationCompressCommand): CancellablePromise<ConversationCompressResult>

    fun agents(): CancellablePromise<Array<ConversationAgent>>

    fun models(): CancellablePromise<Array<CopilotModel>>

    fun setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String>

    fun generateGitCommit(command: GitCommitGenerateCommand): CancellablePromise<GitCommitGenerateCommandResponse>

    fun registerTools(command: ConversationRegisterToolsCommand): CancellablePromise<Array<LanguageModelTool>>

    fun updateToolsStatus(command: ConversationUpdateToolsStatusCommand): CancellablePromise<Array<LanguageModelTool>>

    fun getMcpPrompt(command: McpGetPromptCommand): CancellablePromise<Array<McpPromptMessage>>

    fun completeMcpPrompt(command: McpCompletePromptCommand): CancellablePromise<Array<String>>

    fun <T> registerProgressListener(
        listener: (T, Disposable) -> Boolean,
        messageClass: Class<T>
    ): Disposable

}

/** The client that sends conversation requests to the agent process. */
fun CopilotAgentConversationClient(): CopilotAgentConversationClient = ConversationClient()

/*
 * Passes each conversation request to the agent process service as a command and returns that
 * service's cancellable promise, adding no logic of its own. The service is looked up from the
 * application on every call rather than kept, and a missing service raises a RuntimeException.
 * Most commands arrive ready-made from callers; the persistence, preconditions, agents and models
 * commands are built here. The one path that is not a command registers a handler for agent
 * notifications. That handler filters for progress messages, parses them into the caller's type
 * and hands them to the caller's listener together with a disposable.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgentsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCompressCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCompressResult
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPreconditionsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpCompletePromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpGetPromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpPromptMessage
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

internal class ConversationClient : CopilotAgentConversationClient {
    /**
     * Used only to trace notifications that fail to parse.
     */
    private val log: Logger = GitHubLogger(ConversationClient::class.java)

    /**
     * The lookup is repeated per call, so each method sees whatever service the application holds
     * at that moment.
     */
    private fun getAgentService(): CopilotAgentProcessService {
        val clazz = CopilotAgentProcessService::class.java
        // A null from getService becomes an exception whose message names the class and its
        // classloader.
        return ApplicationManager.getApplication().getService(clazz)
            ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader: ${clazz.classLoader}")
    }

    override fun isAgentRunning(): Boolean {
        // Reads the running state at call time, so the result can change between calls.
        return getAgentService().isRunning
    }

    override fun persistencePath(): CancellablePromise<ConversationPersistenceResponse> {
        // Takes no arguments, so a fresh command is built on each call.
        return getAgentService().executeCommand(ConversationPersistenceCommand())
    }

    override fun checkPreconditions(forceCheck: Boolean, skipAppIdCheck: Boolean): CancellablePromise<Preconditions> {
        // Both flags go into the command unchanged; this client does not interpret them.
        return getAgentService().executeCommand(ConversationPreconditionsCommand(forceCheck, skipAppIdCheck))
    }

    override fun createConversation(
        command: ConversationCreateCommand
    ): CancellablePromise<ConversationCreateCommandResponse> {
        return getAgentService().executeCommand(command)
    }

    override fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse> {
        // The same pass-through as the other command methods; only the declared result type
        // differs.
        return getAgentService().executeCommand(command)
    }

    override fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String> {
        return getAgentService().executeCommand(command)
    }

    override fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String> {
        return getAgentService().executeCommand(command)
    }

    override fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String> {
        return getAgentService().executeCommand(command)
    }

    override fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>> {
        return getAgentService().executeCommand(command)
    }

    override fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String> {
        return getAgentService().executeCommand(command)
    }

    override fun destroyConversation(command: ConversationDestroyCommand): CancellablePromise<String> {
        return getAgentService().executeCommand(command)
    }

    override fun compressConversation(command: ConversationCompressCommand): CancellablePromise<ConversationCompressResult> {
        return getAgentService().executeCommand(command)
    }

    override fun agents(): CancellablePromise<Array<ConversationAgent>> {
        // The agent and model listings take no input, so each call builds its own empty command.
        return getAgentService().executeCommand(ConversationAgentsCommand())
    }

    override fun models(): CancellablePromise<Array<CopilotModel>> {
        return getAgentService().executeCommand(CopilotModelsCommand())
    }

    override fun setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String> {
        return getAgentService().executeCommand(command)
    }

    override fun generateGitCommit(
        command: GitCommitGenerateCommand
    ): CancellablePromise<GitCommitGenerateCommandResponse> {
        return getAgentService().executeCommand(command)
    }

    override fun registerTools(command: ConversationRegisterToolsCommand): CancellablePromise<Array<LanguageModelTool>> {
        // Registering tools and updating their status both resolve to the resulting tool array
        // rather than a plain string.
        return getAgentService().executeCommand(command)
    }

    override fun updateToolsStatus(command: ConversationUpdateToolsStatusCommand): CancellablePromise<Array<LanguageModelTool>> {
        return getAgentService().executeCommand(command)
    }

    override fun getMcpPrompt(command: McpGetPromptCommand): CancellablePromise<Array<McpPromptMessage>> {
        return getAgentService().executeCommand(command)
    }

    override fun completeMcpPrompt(command: McpCompletePromptCommand): CancellablePromise<Array<String>> {
        return getAgentService().executeCommand(command)
    }

    /**
     * Each call makes a fresh disposable. It is given to addNotificationListener as the
     * registration's parent, passed to the listener on every progress message, and returned to the
     * caller.
     */
    override fun <T> registerProgressListener(listener: (T, Disposable) -> Boolean, messageClass: Class<T>): Disposable {
        val disposable = Disposer.newDisposable()

        // The handler yields the listener's Boolean for progress messages and false for any other
        // method or for unparsable data.
        getAgentService().addNotificationListener(disposable) { methodName: String, data: JsonElement ->
            try {
                // Trimming and ignoring case mean a method name such as " $/Progress " still
                // matches. Other notification methods are never parsed.
                if (methodName.trim().equals("$/progress", ignoreCase = true)) {
                    // Parses the notification payload into the caller's messageClass before the
                    // listener sees it.
                    val parsedData = JsonRPC.parseResponse(data, messageClass)
                    listener(parsedData, disposable)
                } else {
                    false
                }
            } catch (e: JsonSyntaxException) {
                // The payload is cut to its first 100 characters so large messages don't flood the
                // trace log.
                log.trace("Error parsing JSON RPC notification with: ${e.message}, message prefix is ${data.toString().take(100)}")
                false
            }
        }

        return disposable
    }
}

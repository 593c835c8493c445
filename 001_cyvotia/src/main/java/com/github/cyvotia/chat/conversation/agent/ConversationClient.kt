/*
 * Implements the conversation client by turning each call into an RPC command for the agent
 * process service and returning that service's cancellable promise unchanged. Most methods take a
 * ready-made command from the caller, while the persistence path, preconditions and agents methods
 * build their own. The service is fetched from the application on every access rather than held,
 * so each call uses whatever instance is registered at that moment. Progress notifications are
 * delivered separately: a listener is registered with a fresh disposable, and only messages whose
 * method is the progress method are parsed and passed on.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgentsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPreconditionsCommand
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
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

internal class ConversationClient : CopilotAgentConversationClient {

    /**
     * Looked up on each read; if the application has no such service, this throws a
     * RuntimeException naming the class and its classloader, so every method below fails the same
     * way.
     */
    private val agentService: CopilotAgentProcessService
        get() {
            val serviceClass = CopilotAgentProcessService::class.java
            return ApplicationManager.getApplication().getService(serviceClass)
                ?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader: " + serviceClass.classLoader)
        }

    override fun isAgentRunning(): Boolean {
        // Reports the service's running flag without starting anything.
        return agentService.isRunning
    }

    override fun persistencePath(): CancellablePromise<ConversationPersistenceResponse> {
        val command = ConversationPersistenceCommand()

        return agentService.executeCommand(command)
    }

    override fun checkPreconditions(forceCheck: Boolean): CancellablePromise<Preconditions> {
        // Passes forceCheck through to the command unchanged.
        val command = ConversationPreconditionsCommand(forceCheck)

        return agentService.executeCommand(command)
    }

    override fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse> {
        return agentService.executeCommand(command)
    }

    override fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse> {
        return agentService.executeCommand(command)
    }

    override fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>> {
        return agentService.executeCommand(command)
    }

    override fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun destroyConversation(command: ConversationDestroyCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun agents(): CancellablePromise<Array<ConversationAgent>> {
        // Builds a fresh agents command on every call.
        return agentService.executeCommand(ConversationAgentsCommand())
    }

    /**
     * The subscription is tied to the returned disposable, and the listener receives that same
     * disposable with each message, so both the caller and the listener hold the handle for this
     * subscription.
     */
    override fun <T> registerProgressListener(listener: (T, Disposable) -> Boolean, messageClass: Class<T>): Disposable {
        val disposable = Disposer.newDisposable()
        agentService.addNotificationListener(disposable) { method, params ->
            if (method.trim().equals("\$/progress", ignoreCase = true)) {
                // Parses params into messageClass before the call, and the listener's Boolean
                // becomes the handler's result.
                listener.invoke(JsonRPC.parseResponse(params, messageClass), disposable)
            } else {
                false
            }
        }

        return disposable
    }
}

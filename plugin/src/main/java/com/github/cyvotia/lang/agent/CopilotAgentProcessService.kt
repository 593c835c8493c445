/*
 * Exposes the agent's JSON-RPC operations as extension functions on CopilotAgentProcessService,
 * and adds helpers for progress notifications and suspending calls. Most command functions pass a
 * ready-built command object to executeCommand, while a few build a parameterless command
 * themselves. Overloads with the same name (createConversation, continueConversation,
 * destroyConversation, updateToolsStatus) pick the chat, edits or MCP variant by the command's
 * static type. registerProgressListener filters raw notifications down to typed "$/progress"
 * payloads. executeCommandAsync lets coroutines await any command.
 */
package com.github.cyvotia.lang.agent

import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationCreateCommand
import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationDestroyCommand
import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgentsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCompressCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationModesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPreconditionsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ThinkingTitleGenerateCommand
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerActionCommand
import com.github.cyvotia.mcp.agent.rpc.command.MCPUpdateToolsStatusCommand
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.await

// Commands

fun CopilotAgentProcessService.agents() =
    executeCommand(ConversationAgentsCommand())

/**
 * forceCheck is passed straight into the preconditions command, so the function adds no caching or
 * logic of its own.
 */
fun CopilotAgentProcessService.checkPreconditions(forceCheck: Boolean) =
    executeCommand(ConversationPreconditionsCommand(forceCheck))

fun CopilotAgentProcessService.compressConversation(command: ConversationCompressCommand) =
    executeCommand(command)

/**
 * This overload and the next share a name, so the compile-time type of the argument, chat turn or
 * edits turn, decides which one runs.
 */
fun CopilotAgentProcessService.continueConversation(command: ConversationTurnCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.continueConversation(command: EditsConversationTurnCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.copyCodeBlock(command: CopyCodeBlockCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.createConversation(command: ConversationCreateCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.createConversation(command: EditsConversationCreateCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.deleteTurn(command: DeleteTurnCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.destroyConversation(command: ConversationDestroyCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.destroyConversation(command: EditsConversationDestroyCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.generateGitCommit(command: GitCommitGenerateCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.generateThinkingTitle(command: ThinkingTitleGenerateCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.insertCodeBlock(command: InsertCodeBlockCommand) =
    executeCommand(command)

/**
 * Unlike its neighbours, this sends no command; it only delegates to the service's own isRunning
 * state.
 */
fun CopilotAgentProcessService.isAgentRunning() =
    isRunning()

/**
 * Each call builds a new parameterless command, so nothing is reused between requests;
 * persistencePath below works the same way.
 */
fun CopilotAgentProcessService.models() =
    executeCommand(CopilotModelsCommand())

fun CopilotAgentProcessService.persistencePath() =
    executeCommand(ConversationPersistenceCommand())

fun CopilotAgentProcessService.promptTemplates(command: ConversationTemplatesCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.rateConversationMessage(command: ConversationRatingCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.setModelPolicy(command: CopilotSetModelPolicyCommand) =
    executeCommand(command)

/**
 * MCP and conversation tool-status updates share this name and differ only by command type.
 */
fun CopilotAgentProcessService.updateToolsStatus(command: MCPUpdateToolsStatusCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.updateToolsStatus(command: ConversationUpdateToolsStatusCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.serverAction(command: MCPServerActionCommand) =
    executeCommand(command)

fun CopilotAgentProcessService.listChatModes(command: ConversationModesCommand) =
    executeCommand(command)

// Utilities

fun <T> CopilotAgentProcessService.registerProgressListener(
    messageClass: Class<T>,
    listener: (message: T, disposable: Disposable) -> Boolean
): Disposable {
    // A new disposable is created for every registration, so each listener has its own handle that
    // the caller receives back.
    val disposable = Disposer.newDisposable()

    // The same disposable is also passed into the callback, so a listener can dispose its own
    // registration from inside a notification.
    addNotificationListener(disposable) { method, message ->
        try {
            // The && short-circuits, so the payload is parsed only for "$/progress" notifications.
            // The method name is trimmed and compared case-insensitively, so " $/PROGRESS" also
            // matches. The callback's Boolean becomes the result of this handler.
            method.trim().equals("\$/progress", true) && listener(JsonRPC.parseResponse(message, messageClass), disposable)
        } catch (error: JsonSyntaxException) {
            // Only the first 100 characters of the message are logged, at trace level, which keeps
            // large payloads out of the log.
            Logger.getInstance(Disposable::class.java).trace("Error parsing JSON RPC notification with: ${error.message}, message prefix is ${message.toString().take(100)}")
            // A malformed payload produces false, the same value as a non-progress notification,
            // so the exception goes no further than this handler.
            false
        }
    }

    return disposable
}

/**
 * The reified overload takes the class from T, so callers can write registerProgressListener<Foo>
 * { msg, d -> ... } without passing Foo::class.java.
 */
inline fun <reified T> CopilotAgentProcessService.registerProgressListener(
    noinline listener: (message: T, disposable: Disposable) -> Boolean
) = registerProgressListener(T::class.java, listener)

/**
 * This suspends until the command's promise resolves and returns its result.
 */
suspend fun <T> CopilotAgentProcessService.executeCommandAsync(command: JsonRpcCommand<T>) =
    if (application.isUnitTestMode) {
        executeCommand(command).await()
    } else {
        // Otherwise the wait runs on Dispatchers.IO, so the calling dispatcher is not blocked
        // while the agent responds.
        withContext(Dispatchers.IO) {
            executeCommand(command).await()
        }
    }

/*
 * A project-level service that turns Copilot agent chat sessions into JSON-RPC commands and turns
 * the server's replies back into progress events. The abstract base class drives the flow: it
 * builds a context per session, asks this class for create, continue, delete-turn or destroy
 * commands, and passes each ConversationProgress notification or command outcome back through the
 * two convertToProgressEvent overloads. Create replays the session's earlier messages as turns and
 * adds the skill capabilities, session source and chat language. Continue sends only the new
 * message under the existing conversation id. Every instance shares one context listener, which is
 * started each time a service is built.
 */
package com.github.cyvotia.agent.conversation.agent

import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.context.ConversationContextListener
import com.github.cyvotia.chat.conversation.agent.context.CopilotAgentConversationContextListener
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.DirectoryReference
import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.github.cyvotia.chat.conversation.agent.rpc.Range
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.ToolReference
import com.github.cyvotia.chat.conversation.agent.rpc.turnsBuilder
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.FileChatReferenceRange
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.toDirectoryChatReferences
import com.github.cyvotia.chat.message.references.toFileChatReferences
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/**
 * One instance exists per project, and that project is the one whose workspace folders are
 * attached to each create or continue command.
 */
@Service(Service.Level.PROJECT)
class CopilotAgentConversationService(
    private val project: Project,
) : AbstractCopilotAgentConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent, CopilotAgentConversationContext, ConversationProgress>(
    ConversationProgress::class.java
) {

    companion object {
        /**
         * Held in the companion, so all service instances share it and its skill registry; it
         * stays null until the first service is constructed.
         */
        private var agentContextListener: ConversationContextListener? = null
        /**
         * Returns the cached listener, creating it only on the first call.
         */
        @Synchronized
        private fun getDefaultContextListener(): ConversationContextListener {
            if (agentContextListener == null) {
                agentContextListener = CopilotAgentConversationContextListener()
            }
            return agentContextListener!!
        }
    }

    private val contextListener = getDefaultContextListener()

    init {
        // Runs on every construction, so the shared listener receives start once for each project
        // that creates this service.
        contextListener.start()
    }

    /**
     * Each session gets a fresh context; its workDoneToken is read later when building create and
     * continue commands.
     */
    override fun createConversationContext(session: CopilotAgentSession): CopilotAgentConversationContext {
        return CopilotAgentConversationContext(session)
    }

    /**
     * Maps one progress notification to at most one event: begin becomes Begin, report becomes
     * Progress carrying the payload, and end is split by its payload fields. Any other kind yields
     * an empty list, so nothing is emitted.
     */
    override fun convertToProgressEvent(
        context: CopilotAgentConversationContext,
        rpcProgress: ConversationProgress,
        disposable: Disposable
    ): List<CopilotAgentConversationProgressEvent> {
        return when {
            rpcProgress.isBegin() -> {
                listOf(CopilotAgentConversationProgressEvent.Begin)
            }

            rpcProgress.isReport() -> {
                listOf(CopilotAgentConversationProgressEvent.Progress(rpcProgress.value))
            }

            rpcProgress.isEnd() -> {
                listOf(
                    when {
                        // Unauthorized is checked before error, so an end payload with both set
                        // produces Unauthorized; only when neither is set is the end treated as
                        // Complete.
                        rpcProgress.value.unauthorized != null -> {
                            CopilotAgentConversationProgressEvent.Unauthorized(rpcProgress.value.unauthorized)
                        }

                        rpcProgress.value.error != null -> {
                            CopilotAgentConversationProgressEvent.Error(rpcProgress.value.error)
                        }

                        else -> {
                            CopilotAgentConversationProgressEvent.Complete(rpcProgress.value)
                        }
                    }
                )
            }

            else -> emptyList()
        }
    }

    /**
     * Handles the outcome of sending the command itself rather than streamed progress. Every
     * branch of the error handler sets a result, so failures arrive as events in a resolved
     * promise and not as a rejection.
     */
    override fun convertToProgressEvent(result: ExecuteCommandResult): Promise<List<CopilotAgentConversationProgressEvent>> {
        return when (result) {
            is ExecuteCommandResult.Success -> {
                val promise = AsyncPromise<List<CopilotAgentConversationProgressEvent>>()
                // The command's own answer carries no events: they arrive as progress notifications.
                result.cancellablePromise.onSuccess { promise.setResult(emptyList()) }
                result.cancellablePromise.onError { cause ->
                    when (cause) {
                        is JsonRpcErrorException -> {
                            // JSON-RPC failures keep the server's error code in the
                            // ConversationError, which other failures do not carry.
                            val errorMessage = cause.errorMessage
                            promise.setResult(
                                listOf(
                                    CopilotAgentConversationProgressEvent.Error(
                                        ConversationError.from(
                                            errorMessage, false, false, cause.code
                                        )
                                    )
                                )
                            )
                        }

                        is CancellationException -> {
                            // Cancellation is reported as Cancel instead of Error, so a user stop
                            // is told apart from a failure.
                            promise.setResult(
                                listOf(CopilotAgentConversationProgressEvent.Cancel)
                            )
                        }

                        else -> {
                            // A failure without a message becomes an error whose text is an empty
                            // string.
                            promise.setResult(
                                listOf(
                                    CopilotAgentConversationProgressEvent.Error(
                                        ConversationError(
                                            cause.message ?: "", false, false
                                        )
                                    )
                                )
                            )
                        }
                    }
                }
                promise
            }

            is ExecuteCommandResult.Error -> {
                // The command could not be executed at all, so an already-resolved promise holding
                // one Error event is returned.
                resolvedPromise(
                    listOf(
                        CopilotAgentConversationProgressEvent.Error(
                            ConversationError(
                                result.cause.message ?: "", false, false
                            )
                        )
                    )
                )
            }
        }
    }

    override fun generateDestroyConversationCommand(context: CopilotAgentConversationContext): JsonRpcCommand<*> {
        return ConversationDestroyCommand(context.session.conversationId)
    }

    override fun generateDeleteTurnCommand(
        context: CopilotAgentConversationContext,
        message: CopilotAgentMessage
    ): JsonRpcCommand<*> {
        // A message without a turn id sends an empty string as the id.
        return DeleteTurnCommand(context.session.conversationId, message.turnId ?: "")
    }

    /**
     * Builds one new turn for an existing conversation; unlike create it sends no prior turns,
     * capabilities, source or language.
     */
    override fun generateContinueConversationCommand(
        context: CopilotAgentConversationContext,
        message: CopilotAgentMessage
    ): JsonRpcCommand<*> {
        val workDoneToken = context.workDoneToken
        val conversationId = context.session.conversationId
        val content = message.rawContent
        // Only the follow-up's id and type are sent.
        val followUp = message.followUp?.toPartial()
        val references = message.references.toReferences()
        // The base directory comes from ProjectUtils.getBestProject, which need not be this
        // service's project, while the workspace folder list comes from this project; it is null
        // when no folder entry or URI is found.
        val baseEntry = AgentWorkspaceFolders.asWorkspaceFolder(ProjectUtils.getBestProject())
        val baseDirectory = baseEntry?.uri?.uri
        val workspaceFolders = AgentWorkspaceFolders.asWorkspaceFolders(project)
        val confirmationResponse = message.confirmationResponse
        val ignoredSkills = message.ignoredSkills
        val model = message.model?.model
        val modelProviderName = message.model?.providerName
        val chatMode = message.chatMode
        val customChatModeId = message.customChatModeId
        val slug = message.agent?.slug
        // Arguments are positional, so their order must match the ConversationTurnCommand
        // constructor, including the three nulls and the trailing true.
        return ConversationTurnCommand(
            content,
            conversationId,
            workDoneToken,
            followUp,
            references,
            null,
            null,
            null,
            ignoredSkills,
            baseDirectory,
            workspaceFolders,
            confirmationResponse,
            model,
            modelProviderName,
            chatMode,
            customChatModeId,
            slug,
            true,
        )
    }

    override fun generateCreateConversationCommand(
        context: CopilotAgentConversationContext,
        message: CopilotAgentMessage
    ): JsonRpcCommand<*> {
        // Replays the session's messages, in order, as the history the new conversation starts
        // with.
        val turns = turnsBuilder {
            context.session.messages.forEach { msg ->
                if (msg.status.isOk) {
                    when (msg.type) {
                        CopilotAgentMessageType.QUERY -> {
                            // A query sends its raw content unless that renders as an empty
                            // string, in which case the plain string content is used.
                            addRequest((if (msg.rawContent.toString().isEmpty()) msg.stringContent else msg.rawContent))
                        }

                        CopilotAgentMessageType.RESPONSE -> {
                            addResponse(msg.stringContent)
                        }

                        else -> {
                            // ignore others
                        }
                    }
                }
                // Sits outside the status check, so a slug, or null when there is no agent, is
                // added for every message, including failed ones and types other than query and
                // response.
                addAgentSlug(msg.agent?.slug)
            }
        }

        val workDoneToken = context.workDoneToken
        // Advertises the skill ids registered at the moment the command is built in the listener
        // shared by all projects.
        val capabilities = Capabilities(contextListener.skillRegistry.skillIds)
        val references: List<Reference> = message.references.toReferences()
        val baseEntry = AgentWorkspaceFolders.asWorkspaceFolder(ProjectUtils.getBestProject())
        val baseDirectory = baseEntry?.uri?.uri
        val workspaceFolders = AgentWorkspaceFolders.asWorkspaceFolders(project)
        val source = context.session.source.rpcValue
        // Resolves the chat natural-language setting, stored as a display name, to a locale and
        // sends that locale's language code.
        val language = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage).language
        val ignoredSkills = message.ignoredSkills
        val model = message.model?.model
        val modelProviderName = message.model?.providerName
        val chatMode = message.chatMode
        val customChatModeId = message.customChatModeId
        // As with the turn command, the arguments are positional and must follow the
        // ConversationCreateCommand constructor order.
        return ConversationCreateCommand(
            turns,
            workDoneToken,
            capabilities,
            references,
            null,
            null,
            null,
            ignoredSkills,
            source,
            baseDirectory,
            workspaceFolders,
            language,
            model,
            modelProviderName,
            chatMode,
            customChatModeId,
            true,
        )
    }

    /**
     * Copies only id and type into the partial follow-up; any other fields of ChatFollowUp are not
     * sent.
     */
    private fun ChatFollowUp.toPartial(): PartialFollowUp {
        return PartialFollowUp(
            id = this.id,
            type = this.type,

            )
    }

    /**
     * Converts chat references to RPC references grouped as files, then directories, then MCP
     * tools; reference kinds outside these three are dropped.
     */
    private fun List<ChatReference>.toReferences(): List<Reference> {
        val files = this.toFileChatReferences().map {
            // The range is optional, so a file reference without one is sent as the whole file
            // with a null range.
            FileReference(
                uri = it.uri,
                range = it.range?.toRpcRange(),
            )
        }

        val directories = this.toDirectoryChatReferences()
            .map { DirectoryReference(uri = it.uri) }

        // Selects MCP tool references and passes their uri, name, server and description to the
        // server.
        val serverTools = this.filter { it is McpToolChatReference }
            .map { it as McpToolChatReference }
            .map { ToolReference(it.uri, it.name, it.server, it.description) }

        return files + directories + serverTools
    }

    /**
     * Copies line and character values unchanged, so positions keep whatever numbering base the
     * chat reference uses.
     */
    private fun FileChatReferenceRange.toRpcRange(): Range {
        return Range(
            start = Position(this.start.line, this.start.character),
            end = Position(this.end.line, this.end.character)
        )
    }

}

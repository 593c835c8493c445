/*
 * Binds one agent chat session to its UI component, the project's conversation service and the
 * session and diff persistence services. Construction first replays the session's working set and
 * persisted diffs into the working set view model. It then subscribes to this controller's own
 * message bus for send and stop, progress, checkpoint, redo, continuation, session and delete
 * events, and to project-level chat mode and application-level feature flag topics. Working set
 * view model events are mirrored into session.workingSet and the diff service, then written to
 * persistence on the IO dispatcher. sendMessage reads the model, chat mode and context from a
 * DataContext and passes them to the overload that takes explicit parameters.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeChangeEvent
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.ConversationService
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetViewModel
import com.github.cyvotia.agent.input.InputSendStopListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageContentsLayout
import com.github.cyvotia.agent.message.CopilotAgentMessageStatus
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.CopilotAskMessageContentsLayout
import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.MessageContent.ActionLinkType
import com.github.cyvotia.agent.message.MessageContent.Markdown
import com.github.cyvotia.agent.message.MessageContent.MessageBuilder
import com.github.cyvotia.agent.message.MessageContent.Steps
import com.github.cyvotia.agent.message.MessageContent.SubTurn
import com.github.cyvotia.agent.message.MessageContent.WorkingSet
import com.github.cyvotia.agent.message.MessageContentsLayout
import com.github.cyvotia.agent.message.ReDoLastRequestAction
import com.github.cyvotia.agent.message.WorkingSetData
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState
import com.github.cyvotia.agent.message.hide
import com.github.cyvotia.agent.message.isResponse
import com.github.cyvotia.agent.message.reveal
import com.github.cyvotia.agent.message.tryMerge
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.component.CopilotAgentSessionComponent
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.toPersistedAgentTurns
import com.github.cyvotia.agent.session.persistence.toPersistedChatSessionName
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.agent.window.actions.AgentSessionHistoryAction
import com.github.cyvotia.agent.window.actions.NewAgentSessionAction
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatCompletionContentPart
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.conversation.agent.tool.CreateFileToolEventListener
import com.github.cyvotia.chat.conversation.agent.tool.EditFileToolEventListener
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationListener
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.chat.conversation.utils.toSensitiveAutoAllowKey
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.FileChatReferencePosition
import com.github.cyvotia.chat.message.references.FileChatReferenceRange
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.toDirectoryChatReference
import com.github.cyvotia.chat.message.references.toFileChatReference
import com.github.cyvotia.chat.message.references.toMcpToolChatReference
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.diff.DiffPersistenceService
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageListener
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.agent.lsp.ElicitationListener
import com.github.cyvotia.mcp.agent.lsp.ElicitationManager
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.convertImageToBase64
import com.github.cyvotia.platform.utils.isImageFile
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.AcknowledgeToken
import com.github.cyvotia.util.CopilotScreenReaderUtil
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.messages.MessageBusConnection
import java.awt.Component
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import javax.swing.JComponent

/**
 * The controller registers itself as the listener for most of the interfaces it implements, during
 * init.
 */
class CopilotAgentSessionController(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    session: CopilotAgentSession,
    private val log: Logger = GitHubLogger(CopilotAgentSessionController::class.java),
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(session),
    SessionEventListener, RestoreToCheckpointListener, DeleteMessageListener, RedoLastRequestListener, ChatModeChangeListener, ContinuationListener {
    /**
     * Resolved at project level, so every session controller in the project talks to the same
     * conversation service instance.
     */
    internal val conversationService: ConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent> =
        project.service<CopilotAgentConversationService>()

    override fun getConversationService() = conversationService

    private val chatModeService: ChatModeService = project.service<ChatModeService>()

    /**
     * Each controller creates its own bus and hands it to the component, so topics subscribed in
     * init only receive events posted for this session.
     */
    val messageBus = CopilotMessageBus()

    internal var lastActiveRequestMessage: CopilotAgentMessage? = null

    /**
     * sendMessage reads this message and its component to strip contents that still wait for a
     * user action before a new request goes out.
     */
    private var lastActiveResponseMessage: CopilotAgentMessage? = null
    private var lastActiveRequestComponent: CopilotAgentMessageComponent? = null
    private var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    private val isCancelling = AtomicBoolean(false)

    private var currentTurnId: String? = null
    private var currentParentTurnId: String? = null
    private var currentSubTurn: MessageContent.SubTurn? = null
    private var deletedTurnIdsList: MutableList<String> = mutableListOf()

    // Feature flag listener connection
    private val featureFlagConnection = application.messageBus.connect(CopilotPluginService.getInstance())

    // Diff services
    private val diffService = DiffService.getInstance(project)
    /**
     * Stored diffs are keyed by session id and file; they are written when an item is updated and
     * removed when it is removed or resolved.
     */
    private val diffPersistenceService = DiffPersistenceService.getInstance(project)

    // Helper for restore operations
    private val restoreHelper = AgentRestoreHelper(project, diffService)

    /**
     * Looked up on every access instead of being cached in a field at construction.
     */
    internal val persistenceService: AgentSessionPersistenceService
        get() = AgentSessionPersistenceService.getInstance(project)

    // The component's coroutines end with this controller, and the input panel's connections with them.
    private val componentScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[Job]))

    /**
     * Kotlin runs property initializers and init in declaration order, so the toolbar is built
     * here before init runs, and ReDoLastRequestAction receives the controller while it is still
     * being constructed.
     */
    internal val component = CopilotAgentSessionComponent(project, componentScope, session, messageBus, buildToolbarActions())

    override fun getComponent(): JComponent = component

    /**
     * The MCP registry action is added only if its flag is on at build time; the feature flag
     * subscription in init calls updateToolbarActions when flags change. The order is registry
     * (optional), redo, history, new session.
     */
    private fun buildToolbarActions(): List<AnAction> = buildList {
        if (FeatureFlagManager.isMcpRegistryEnabled()) {
            add(OpenMcpRegistryAction())
        }
        add(ReDoLastRequestAction(this@CopilotAgentSessionController))
        add(AgentSessionHistoryAction())
        add(NewAgentSessionAction())
    }

    /**
     * Must stay below component: moving it above would read component before it is assigned and
     * fail at construction.
     */
    private val workingSetViewModel = component.inputPanel.workingSetPanel.workingSetViewModel

    /**
     * Routes the input panel's send and stop to this controller; stop ignores the data context and
     * only calls onCancel.
     */
    private val inputSendStopListener = object : InputSendStopListener {
        override fun onSend(text: String, dataContext: DataContext) {
            sendMessage(text, dataContext)
        }

        override fun onStop(dataContext: DataContext) {
            onCancel()
        }
    }

    /**
     * The working set is replayed into the view model before the view model subscriptions further
     * down are registered.
     */
    init {
        // Restore current working set state to UI
        initializeWorkingSet()

        // Runs after initializeWorkingSet, so any state it changes here is not pushed into the
        // view model during this pass.
        restorePendingDiffs()

        // Subscribe to copilot input
        messageBus.subscribe(InputSendStopListener.TOPIC, inputSendStopListener, session)

        // Subscribe to conversation progress events
        messageBus.subscribe(CopilotAgentConversationProgressListener.TOPIC, ConversationProgressListener(), session)
        // Unlike the two subscriptions above, these three pass no session as the third argument.
        messageBus.subscribe(RestoreToCheckpointListener.TOPIC, this)
        messageBus.subscribe(RedoLastRequestListener.TOPIC, this)
        messageBus.subscribe(ContinuationListener.TOPIC, this)
        // The connection's parent is this controller, so the subscription lives as long as this
        // session.
        project.messageBus.connect(this).subscribe(ChatModeChangeListener.TOPIC, this)

        // Subscribe to feature flag changes to update toolbar visibility
        featureFlagConnection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { _ ->
            runInEdt { updateToolbarActions() }
        })

        // Initialize toolbar actions based on feature flags
        runInEdt { updateToolbarActions() }

        // Subscribe to working set changes from ViewModels
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { file ->
            // A file that joins during a turn keeps its content from before the agent's change.
            session.workingSet.add(WorkingSetItem(file, WorkingSetItemState.Attachment, FileUtil.getOriginalContent(file)))
            // Marks the session as modified after every in-memory working set change; the same
            // step follows in the other handlers.
            session.updateDate()

            // The in-memory set changes at once; the disk write follows later on the IO
            // dispatcher.
            coroutineScope.launch(Dispatchers.IO) {
                persistenceService.addToWorkingSet(session.id, file)
            }
        }

        // removeIf drops every entry for the file. Any pending diff is resolved first, and stored
        // diffs are deleted before the working set entry.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) { file ->
            session.workingSet.removeIf { it.file == file }
            session.updateDate()

            diffService.resolveUpdate(file)

            coroutineScope.launch(Dispatchers.IO) {
                diffPersistenceService.removeDiffs(session.id, file)
                persistenceService.removeFromWorkingSet(session.id, file)
            }
        }

        // Updates for files that are not in the working set are ignored.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { file, newContent ->
            val existingItem = session.workingSet.find { it.file == file }

            if (existingItem != null) {
                // The diff base is the previous pending content if one exists, otherwise the
                // file's current text. Example: the file holds "a"; an update to "b" makes a diff
                // a→b and stores PendingChanges("b"). A later update to "c" then makes b→c, not
                // a→c.
                val oldContent = when (existingItem.state) {
                    is WorkingSetItemState.PendingChanges -> (existingItem.state as WorkingSetItemState.PendingChanges).content
                    else -> FileUtil.getOriginalContent(file)
                }

                existingItem.state = WorkingSetItemState.PendingChanges(newContent)

                diffService.createUpdate(file, oldContent, newContent)

                coroutineScope.launch(Dispatchers.IO) {
                    diffPersistenceService.persistDiff(session.id, file, oldContent, newContent)
                    persistenceService.markItemUpdated(session.id, file, newContent, oldContent)
                }
            }
        }

        // The item falls back to a plain attachment and its diffs are dropped from the diff
        // service and from storage; unknown files are ignored.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) { file ->
            val existingItem = session.workingSet.find { it.file == file }

            if (existingItem != null) {
                existingItem.state = WorkingSetItemState.Attachment

                diffService.resolveUpdate(file)

                coroutineScope.launch(Dispatchers.IO) {
                    diffPersistenceService.removeDiffs(session.id, file)
                    persistenceService.markItemResolved(session.id, file)
                }
            }
        }

        // These two pass the controller itself as the third argument, where the earlier input and
        // progress subscriptions passed the session.
        messageBus.subscribe(SessionEventListener.TOPIC, this, this)
        messageBus.subscribe(DeleteMessageListener.TOPIC, this, this)
        // The agent's tool confirmation requests come through the manager; one of this session's turn is shown here.
        application.messageBus.connect(this).subscribe(ToolConfirmationListener.TOPIC, object : ToolConfirmationListener {
            override fun onToolConfirmationRequest(request: ToolConfirmationRequest, token: AcknowledgeToken) {
                if (acquireConfirmation(request)) coroutineScope.launch { token.acknowledge() }
            }
        })
        // An MCP server's form and the coding agent's message are shown by the session of their turn.
        application.messageBus.connect(this).subscribe(ElicitationListener.TOPIC, object : ElicitationListener {
            override fun onElicitationRequest(request: MCPElicitationRequest, token: AcknowledgeToken) {
                if (acquireElicitation(request)) coroutineScope.launch { token.acknowledge() }
            }
        })
        application.messageBus.connect(this).subscribe(CodingAgentMessageListener.TOPIC, object : CodingAgentMessageListener {
            override fun onCodingAgentMessage(request: CodingAgentMessageRequest, token: AcknowledgeToken) {
                if (showCodingAgentMessage(request)) coroutineScope.launch { token.acknowledge() }
            }
        })
        // The agent's edit and create file tools hand their content to the session of the turn that asked.
        application.messageBus.connect(this).subscribe(EditFileToolEventListener.TOPIC, object : EditFileToolEventListener {
            override fun onDocumentEdit(identifier: ToolInvocationIdentifier, filePath: String, code: String) {
                LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)?.let { editVirtualFile(identifier.turnId, it, code) }
            }
        })
        application.messageBus.connect(this).subscribe(CreateFileToolEventListener.TOPIC, object : CreateFileToolEventListener {
            override fun onFileCreated(identifier: ToolInvocationIdentifier, filePath: String, content: String) =
                createOrUpdateFile(identifier.turnId, filePath, content)
        })
    }

    /**
     * Initialize the working set UI with current session state. Restores files from the working set and their pending
     * diffs.
     */
    private fun initializeWorkingSet() {
        // Each item is added to the view model. Items with pending changes are also marked updated
        // with their stored content, so the diff view comes back.
        session.workingSet.forEach { item ->
            workingSetViewModel.addItem(item.file)

            // If it's a pending update, restore the diff view
            if (item.state is WorkingSetItemState.PendingChanges) {
                val pendingChanges = item.state as WorkingSetItemState.PendingChanges
                workingSetViewModel.markItemUpdated(item.file, pendingChanges.content)
            }
        }
    }

    /**
     * Restore pending diffs from persistence to the UI. This is called during initialization to restore any unresolved
     * file changes.
     */
    private fun restorePendingDiffs() {
        // Null files are skipped, and only files already in the working set change. Their pending
        // content is set to the file's current text.
        diffPersistenceService.restorePersistedDiffs { file ->
            // This callback is invoked for each file with diffs
            if (file != null) {
                // Ensure the working set state is updated
                session.workingSet.find { it.file == file }?.let { item ->
                    item.state = WorkingSetItemState.PendingChanges(FileUtil.getOriginalContent(file))
                }
            }
        }
    }

    /**
     * Equal input is not written. session.input is assigned only after the persistence write, on
     * the IO dispatcher.
     */
    fun updateInput(input: String) {
        if (session.input != input) {
            coroutineScope.launch(Dispatchers.IO) {
                persistenceService.updateInput(session.id, input)
                session.input = input
            }
        }
    }

    /**
     * This method and the next two only drive the view model; the session and persistence updates
     * happen in the ItemAdded, ItemRemoved and ItemUpdated handlers registered in init.
     */
    fun addWorkingSetItem(file: VirtualFile) {
        workingSetViewModel.addItem(file)
    }

    fun removeWorkingSetItem(file: VirtualFile) {
        workingSetViewModel.removeItem(file)
    }

    fun markWorkingSetItemUpdated(file: VirtualFile, newContent: String) {
        workingSetViewModel.markItemUpdated(file, newContent)
    }

    fun showDiffForFile(file: VirtualFile, forceNewDiffView: Boolean = false) {
        workingSetViewModel.showDiff(file, forceNewDiffView)
    }

    /**
     * Mapping to a set collapses repeated entries for the same file.
     */
    fun getCurrentWorkingSet(): Set<VirtualFile> = session.workingSet.map { it.file }.toSet()

    fun sendMessage(text: String, dataContext: DataContext, vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>) {// Remove in-progress confirmation messages before sending a new request.

        // removeIf returns true only if something was removed, so the component is re-rendered on
        // the EDT only in that case.
        lastActiveResponseMessage?.contents?.let { contents ->
            if (contents.removeIf { it.requiresUserAction() }) {
                // We removed contents, need to re-render
                runInEdt { lastActiveResponseComponent?.updateContents(contents) }
            }
        }

        val modelId: ModelId? = CopilotAgentDataKeys.MODEL_ID.getData(dataContext)
        // The chat mode comes from the project service, not from the data context. Its kind is
        // sent as the tool category and its id as the custom mode id.
        val chatMode: ChatMode = chatModeService.currentMode.value
        val toolCategory: String? = chatMode.kind
        val customChatModeId: String? = chatMode.id
        val contextFiles = CopilotAgentDataKeys.CONTEXT_FILES.getData(dataContext)
        // Missing selections become an empty list, and a missing include flag counts as false.
        val contextSelectionReferences = CopilotAgentDataKeys.CONTEXT_SELECTIONS.getData(dataContext) ?: emptyList()
        val includeCurrentFile = CopilotAgentDataKeys.INCLUDE_CURRENT_FILE.getData(dataContext) ?: false
        val agentSlug = CopilotAgentDataKeys.AGENT_SLUG.getData(dataContext)

        // The editor is kept if the current file is included or if it has a selection. Example:
        // with the flag false and no selection the editor is null; with a selection it is kept.
        var editor: Editor? = project.getCurrentEditor(dataContext)
        // If neither selection nor include current file is enabled, send null for the editor
        if (!includeCurrentFile && editor?.selectionModel?.hasSelection() != true) {
            editor = null
        }
        // Progress handlers are spread to forward the vararg unchanged.
        sendMessage(text, modelId, contextFiles ?: emptyList(), editor, toolCategory, customChatModeId, agentSlug, contextSelectionReferences, *progressHandlers)

        // Save the current input to history
        session.history.add(text)

        // Prevent submit the input
        component.preventSubmit()
    }

    /**
     * Returns before the request finishes, because the network work runs on a pooled thread. A
     * retry passes no `progressHandlers`.
     */
    private fun sendMessage(
        text: String,
        model: ModelId?,
        contextFiles: List<VirtualFile>,
        currentEditor: Editor?,
        chatModeKind: String?,
        customChatModeId: String?,
        agentSlug: String? = null,
        contextSelectionReferences: List<FileChatReference> = emptyList(),
        vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>
    ) {
        // The block runs before the message is appended to `session.messages`, so the message is
        // fully set up when it becomes visible there.
        val request = newRequestMessage {
            // The prompt's text, its context (the current file when included, the chips, selections) and the references sent.
            buildNewRequestMessage(text, contextFiles, currentEditor, agentSlug, chatModeKind, contextSelectionReferences, model, customChatModeId, this)
        }

        val response = newResponseMessage {
            buildNewResponseMessage(chatModeKind, customChatModeId, this)
        }

        // Remembered so that `onRetryLastRequest` can remove exactly this pair later.
        lastActiveRequestMessage = request
        lastActiveResponseMessage = response

        lastActiveRequestComponent = component.addMessage(request)
        lastActiveResponseComponent = component.addMessage(response)

        // Screen-reader announcements touch the UI, so they run on the event dispatch thread.
        runInEdt {
            CopilotScreenReaderUtil.announce(CopilotBundle.get("copilot.screenReader.processing.text"), false)
        }

        // `runBlocking` ties up this pooled thread until `sendMessageTask` returns, which keeps
        // the caller's thread free.
        application.executeOnPooledThread {
            runBlocking {
                sendMessageTask(
                    requestController = this@CopilotAgentSessionController,
                    requestMessage = request,
                    progressHandlers = progressHandlers
                )
            }
        }
    }

    private fun Editor.toSelectionFileChatReferenceOrNull(uri: String): FileChatReference? {
        val selectionModel = selectionModel
        if (!selectionModel.hasSelection()) return null
        val start = selectionModel.selectionStart
        val end = selectionModel.selectionEnd
        if (start >= end) return null

        val startPosition = offsetToLogicalPosition(start)
        val endPosition = offsetToLogicalPosition(end)

        return FileChatReference(
            uri = uri,
            range = FileChatReferenceRange(
                start = FileChatReferencePosition(
                    line = startPosition.line,
                    character = startPosition.column
                ),
                end = FileChatReferencePosition(
                    line = endPosition.line,
                    character = endPosition.column
                )
            )
        )
    }

    /**
     * Example: text plus [image.png, an in-memory file, a disk file] gives three parts: the text,
     * a high-detail image URL and the inlined content. The disk file adds nothing here.
     */
    private fun createMessageWithVirtualFiles(
        content: String,
        references: List<VirtualFile>
    ): List<ChatCompletionContentPart> {
        val contentParts = mutableListOf<ChatCompletionContentPart>()
        contentParts.add(ChatCompletionContentPart.Text(text = content))

        references.forEach { file ->
            if (file.isImageFile()) {
                val base64Image = file.convertImageToBase64()
                // An image that cannot be converted is dropped without any notice.
                if (base64Image != null) {
                    contentParts.add(
                        ChatCompletionContentPart.ImageUrl(
                            imageUrl = ChatCompletionContentPart.ImageUrl.ImageURL(
                                url = base64Image,
                                detail = ChatCompletionContentPart.ImageUrl.ImageDetail.high
                            )
                        )
                    )
                }
            } else {
                val reference = file.toFileChatReference()
                // Files of in-memory documents are sent with their content inlined
                if (reference.uri.startsWith("mock:///")) {
                    val fileContent = FileUtil.getOriginalContent(file)
                    contentParts.add(
                        ChatCompletionContentPart.Text(
                            text = """
                        --- Content of ${file.name} ---
                        $fileContent
                        --- End of ${file.name} ---
                        """.trimIndent()
                        )
                    )
                }
            }
        }

        return contentParts
    }

    /**
     * Request messages belong to the session's user. Response messages, created below, belong to
     * `Users.copilotUser`.
     */
    private fun newRequestMessage(block: CopilotAgentMessage.() -> Unit): CopilotAgentMessage {
        val message = CopilotAgentMessage(
            type = CopilotAgentMessageType.QUERY,
            user = session.user
        )

        block(message)

        session.messages.add(message)
        return message
    }

    private fun newResponseMessage(block: CopilotAgentMessage.() -> Unit): CopilotAgentMessage {
        val message = CopilotAgentMessage(
            type = CopilotAgentMessageType.RESPONSE,
            user = Users.copilotUser
        )

        block(message)

        session.messages.add(message)
        return message
    }

    /**
     * Works only on QUERY messages. Any exception is logged rather than thrown, so callers never
     * see a failure.
     */
    fun removeUserMessage(message: CopilotAgentMessage) {
        try {
            if (message.type == CopilotAgentMessageType.QUERY) {
                component.removeUserMessage(message)
                // Both ids are read before the coroutine is launched, so the task uses the values
                // from the time of the call.
                val conversationId = session.conversationId
                val turnId = message.turnId
                // This launch happens before the blank-id check. The background task therefore
                // runs even when the method returns early below.
                coroutineScope.launch(Dispatchers.IO) {
                    removeUserMessageTask(
                        turnId = turnId,
                        controller = this@CopilotAgentSessionController)
                }
                if (conversationId.isBlank() || turnId.isNullOrBlank()) {
                    log.warn("Cannot delete message with empty conversation id or turn id")
                    return
                }
                conversationService.deleteTurn(session, message)
            } else {
                log.warn("The message is not a user message: ${message.stringContent}")
            }
        } catch (e: Exception) {
            log.error("Failed to remove user message: ${message.stringContent}", e)
        }
    }

    /**
     * Returns without doing anything if the component is not in the current list.
     */
    private fun restoreToMessage(messageComponent: CopilotAgentMessageComponent) {
        val components = component.messageComponents
        val startIndex = components.indexOf(messageComponent)

        if (startIndex == -1) return

        // Takes the chosen component and everything after it. Components that are not message
        // components are skipped. For example, restoring to m2 in [m1, m2, m3, m4] removes m2
        // through m4.
        val messageComponentsToRemove =
            components
                .slice(startIndex..components.lastIndex)
                .mapNotNull { it as? CopilotAgentMessageComponent }

        // Messages without a turn id are dropped. The set merges a request and response that share
        // a turn, so [t2, t2, t3] becomes {t2, t3}.
        val deletedTurnIds =
            messageComponentsToRemove
                .mapNotNull { it.message.turnId }
                .toSet()

        deletedTurnIdsList.addAll(deletedTurnIds)

        // The background task starts before the components are removed. The ids were captured
        // above, so that removal does not change what the task receives.
        coroutineScope.launch(Dispatchers.IO) {
            restoreToMessageTask(deletedTurnIds, this@CopilotAgentSessionController)
        }
        component.removeCurrentAndBelowComponents(messageComponent)

        // The toolbar refresh runs on the event dispatch thread because it changes Swing state.
        runInEdt {
            component.updateToolBar()
        }
    }

    /**
     * Does nothing until a message has been sent. Otherwise it removes the last pair from both the
     * session and the view, then resends with the same settings. The new pair becomes the latest
     * one.
     */
    override fun onRetryLastRequest() {
        val lastMessage = lastActiveRequestMessage ?: return

        lastActiveRequestMessage?.let { session.messages.remove(it) }
        lastActiveResponseMessage?.let { session.messages.remove(it) }

        lastActiveRequestComponent?.let { component.removeMessage(it) }
        lastActiveResponseComponent?.let { component.removeMessage(it) }

        val text = lastMessage.stringContent
        val model = lastMessage.model
        // An unset chat mode falls back to "Agent".
        val chatModeKind = lastMessage.chatMode ?: "Agent"
        val customChatModeId = lastMessage.customChatModeId
        val agentSlug = lastMessage.agent?.slug

        val lastReferences: List<ChatReference> = lastMessage.contents.reveal()
            .filterIsInstance<MessageContent.References>()
            .flatMap { it.references }

        // References that have a range were selections. They are passed back as selection
        // references instead of being resolved to files.
        val contextSelectionReferences = lastReferences
            .filterIsInstance<FileChatReference>()
            .filter { it.range != null }

        // References without a range, and directory references, are turned back into files through
        // `VirtualFileManager`. URIs that no longer resolve are dropped.
        val contextFiles = lastReferences.mapNotNull { reference ->
            when (reference) {
                is FileChatReference ->
                    if (reference.range == null) VirtualFileManager.getInstance().findFileByUrl(reference.uri) else null

                is DirectoryChatReference ->
                    VirtualFileManager.getInstance().findFileByUrl(reference.uri)

                else -> null
            }
        }

        // The editor is looked up again at retry time, so its current selection is attached, not
        // the one from the original send.
        val dataContext = DataManager.getInstance().getDataContext(component)
        val currentEditor = getCurrentEditor(
            project = project,
            dataContext = dataContext
        )

        sendMessage(
            text,
            model,
            contextFiles,
            currentEditor,
            chatModeKind,
            customChatModeId,
            agentSlug,
            contextSelectionReferences
        )
    }

    /**
     * Skips edits for other turns and edits that leave the file content unchanged. Otherwise, on
     * the EDT, it adds the file to the working set, records the new content and opens a diff.
     */
    fun editVirtualFile(turnId: String, virtualFile: VirtualFile, newContent: String) {
        if (turnId != lastActiveRequestMessage?.turnId) return
        if (!FileUtil.contentHasChanges(virtualFile, newContent)) return
        runInEdt {
            addWorkingSetItem(virtualFile)
            markWorkingSetItemUpdated(virtualFile, newContent)
            workingSetViewModel.showDiff(virtualFile, true)
        }
    }

    /**
     * The file write is asynchronous, so the working set is updated only in the callback and only
     * when the file was created, and a failed write leaves the working set as it was.
     */
    fun createOrUpdateFile(turnId: String, filePath: String, content: String) {
        if (turnId != lastActiveRequestMessage?.turnId) return

        val future = FileUtil.createOrUpdateFileWithTimeout(project, filePath, "")
        future.thenAccept { onFileCreatedOrUpdated(filePath, content, it) }
    }

    /**
     * True when at least one working set item is still in the PendingChanges state, and false for
     * an empty working set.
     */
    fun hasPendingChanges(): Boolean = session.workingSet.any { it.state is WorkingSetItemState.PendingChanges }

    fun discardAllChanges(): Unit = workingSetViewModel.discardAllChanges()

    fun acceptAllChanges(): Unit = workingSetViewModel.acceptAllChanges()

    /**
     * Returns true when the confirmation is handled, either auto-approved or shown to the user.
     * Returns false when it belongs to another turn or there is no response to attach it to.
     */
    fun acquireConfirmation(request: ToolConfirmationRequest): Boolean {
        if (lastActiveRequestMessage?.turnId != request.turnId) return false

        // Check if tool @Sensitive
        val autoAllowKey = request.toSensitiveAutoAllowKey()
        // A null key means the tool is not sensitive and takes the UI path. A key that is
        // auto-allowed for this project's workspace or globally is approved without any UI.
        if (autoAllowKey != null && (
                ToolConfirmationManager.getInstance().isSensitiveWorkspaceAutoAllowed(project, autoAllowKey) || ToolConfirmationManager.getInstance().isSensitiveAutoAllowed(autoAllowKey))
        ) {
            // Directly confirm the tool request
            coroutineScope.launch {
                // The approval runs in the coroutine scope, so this method returns true without
                // waiting for it.
                ToolConfirmationManager.getInstance().resolveConfirmationRequestOnReceipt(project, request, true)
            }
            return true
        }

        // With no response message, or with null contents, no confirmation card can be shown, so
        // the request is refused.
        val lastActiveResponseMessage = this.lastActiveResponseMessage ?: return false
        return lastActiveResponseMessage.contents?.let { contents ->
            contents.add(
                MessageContent.ToolConfirmation(request),
                messageContentsLayout = lastActiveRequestMessage.messageContentsLayout
            )
            // lastActiveResponseComponent may not be set yet when the confirmation request arrives.
            runInEdt { lastActiveResponseComponent?.renderContents(contents) }
            // True is returned once the card is in the contents, even if the component has not
            // rendered it yet.
            true
        } ?: false
    }

    /**
     * Handles timeout of sampling confirmation by replacing it with a timeout error message.
     */
    fun handleConfirmationTimeout(identifier: ToolInvocationIdentifier) {
        // Acts only on the current turn's response, and changes nothing when no confirmation with
        // this identifier is present.
        if (lastActiveRequestMessage?.turnId != identifier.turnId) return
        val lastActiveResponseMessage = this.lastActiveResponseMessage ?: return
        // The contents are copied to a list before they are cleared, because the rebuild reads
        // from that copy while it refills the live contents.
        lastActiveResponseMessage.contents?.let { contents ->
            val originalContents = contents.toList()

            // Find the index of the ToolConfirmation being replaced
            val confIndex = originalContents.indexOfFirst {
                it is MessageContent.ToolConfirmation && it.request.identifier == identifier
            }

            // -1 means there is no matching confirmation, so the function returns here, with the
            // contents untouched and nothing re-rendered.
            if (confIndex == -1) return

            // The error takes the exact position of the removed confirmation, so the timeout
            // appears where the user would have answered.
            val timeoutError = MessageContent.Error(
                "MCP sampling request timed out. The request was not confirmed within the allowed time.",
                408,
                "Timeout",
                null,
                null
            )

            // Clear the contents; they are rebuilt below
            contents.removeIf { true }

            // Rebuild the contents, putting the timeout error in place of the confirmation
            // and leaving out any other confirmation with the same identifier.
            originalContents.forEachIndexed { idx, item ->
                when {
                    // For example, [A, Conf(x), B, Conf(x)] with confIndex 1 becomes [A, Error,
                    // B]: the first match becomes the error and later ones with the same
                    // identifier are dropped.
                    idx == confIndex -> contents.add(timeoutError)
                    // Skip any other ToolConfirmation with the same identifier
                    item is MessageContent.ToolConfirmation && item.request.identifier == identifier -> { /* skip duplicates */ }
                    else -> contents.add(item, messageContentsLayout = lastActiveRequestMessage.messageContentsLayout)
                }
            }

            // Re-render contents
            runInEdt { lastActiveResponseComponent?.renderContents(contents) }
        }
    }

    /**
     * Checks if a tool invocation should be accepted based on current session state.
     *
     * A tool invocation is accepted only if the request's turn ID matches the turn ID
     * of the current active request.
     *
     * @param request The tool invocation identifier to validate
     * @return true if the invocation should be accepted, false if it should be ignored
     */
    fun isToolInvocationAcceptable(request: ToolInvocationIdentifier): Boolean {
        logger<CopilotAgentSessionController>().debug("Checking tool invocation acceptability for request: $request, currentTurnId: ${lastActiveRequestMessage?.turnId}")
        // Uses the elvis operator to return false when there is no current request or it has no
        // turnId.
        return lastActiveRequestMessage?.turnId?.equals(request.turnId) ?: false
    }

    /**
     * Accepts an elicitation request from the MCP server.
     *
     * Adds the elicitation request to the contents of the current response message
     * and renders it in the UI.
     *
     * @param request The elicitation request to process
     * @return true if the request was successfully accepted and added to contents, false otherwise
     */
    fun acquireElicitation(request: MCPElicitationRequest): Boolean {
        // Validate that this elicitation belongs to the current active turn
        if (request.turnId != lastActiveRequestMessage?.turnId) {
            return false
        }

        val lastActiveResponseMessage = this.lastActiveResponseMessage ?: return false
        val contents = lastActiveResponseMessage.contents ?: return false
        // Unlike acquireConfirmation, a missing response component refuses the elicitation instead
        // of deferring the render.
        val responseComponent = this.lastActiveResponseComponent ?: return false

        // Add elicitation request to message contents
        val elicitationContent = MessageContent.ElicitationRequest(request)
        contents.add(elicitationContent)

        // Render the updated contents
        runInEdt {
            responseComponent.renderContents(contents)
        }

        return true
    }

    /**
     * Shows a coding agent message in the UI.
     *
     * @param request The coding agent message request to display
     * @return true if the message was successfully added to contents, false otherwise
     */
    fun showCodingAgentMessage(request: CodingAgentMessageRequest): Boolean {
        // Validate that this message belongs to the current active turn
        if (request.turnId != lastActiveRequestMessage?.turnId) {
            return false
        }

        val lastActiveResponseMessage = this.lastActiveResponseMessage ?: return false
        val contents = lastActiveResponseMessage.contents ?: return false
        val responseComponent = this.lastActiveResponseComponent ?: return false

        // Add coding agent message to contents
        val messageContent = MessageContent.CodingAgentMessage(request)
        // Added with the request message's layout, the same way tool confirmations are added.
        contents.add(
            messageContent,
            messageContentsLayout = lastActiveRequestMessage.messageContentsLayout
        )

        // Render the updated contents
        runInEdt {
            responseComponent.renderContents(contents)
        }

        return true
    }

    /**
     * Runs the cancellation unless one is already in progress.
     * The flag is reset after cancellation completes.
     */
    private fun onCancel() {
        // getAndSet returns the previous value, so a second call made while the first is still
        // running sees true and returns at once.
        if (isCancelling.getAndSet(true)) return

        try {
            doOnCancel()
        } finally {
            // The finally block clears the flag even if doOnCancel throws, so later cancels are
            // not blocked.
            isCancelling.set(false)
        }
    }

    private fun doOnCancel() {
        // Asks the conversation service to stop this session's replies before the message state is
        // updated.
        conversationService.cancelReplies(session)

        // Iterate through all AgentRound contents of the last active response message and inform ToolConfirmationManager of cancellation
        cancelToolInvocations()

        // Marks the response cancelled, appends a Cancelled entry and re-renders it. With no
        // active response these steps do nothing.
        lastActiveResponseMessage?.status = CopilotAgentMessageStatus.CANCELLED
        lastActiveResponseMessage?.contents?.let { contents ->
            contents.add(content = MessageContent.Cancelled, messageContentsLayout = lastActiveResponseMessage.messageContentsLayout)
            runInEdt { lastActiveResponseComponent?.renderContents(contents) }
        }

        // The loading indicator is completed and submission is re-enabled on the EDT, so the user
        // can send the next request.
        completeLoadingIndicator()
        runInEdt {
            component.allowSubmit()
        }
    }

    /**
     * Reads the session's conversationId for the identifiers built below.
     */
    private fun cancelToolInvocations() {
        val conversationId = session.conversationId
        // With no current turn this returns early, which also skips the elicitation cancel at the
        // end.
        val currentTurnId = lastActiveRequestMessage?.turnId ?: return

        // Collect all tool call IDs from AgentRound contents
        val toolRequestIdentifiers = lastActiveResponseMessage?.contents?.filterIsInstance<MessageContent.AgentRound>()?.flatMap { content ->
            val agentRound = content.agentRound
            // Rounds without tool calls add nothing. For example, two rounds with 2 and 0 tool
            // calls give 2 identifiers, each holding its round's roundId along with the shared
            // conversation and turn IDs.
            agentRound.toolCalls?.map { toolCall ->
                ToolInvocationIdentifier(conversationId, currentTurnId, toolCall.id, agentRound.roundId)
            } ?: emptyList()
        } ?: emptyList()

        // A confirmation still waiting for the user is settled as well (its round may not be reported yet).
        val pendingConfirmations = lastActiveResponseMessage?.contents?.filterIsInstance<MessageContent.ToolConfirmation>()
            ?.map { it.request.identifier } ?: emptyList()

        // Inform ToolConfirmationManager for each tool call
        (toolRequestIdentifiers + pendingConfirmations).forEach { toolRequestIdentifier ->
            ToolConfirmationManager.getInstance().cancelAwaitingJob(toolRequestIdentifier)
        }

        // Cancel any pending MCP elicitation requests
        cancelElicitationRequest()
    }

    /**
     * Cancels all ongoing elicitation requests for the current session.
     *
     * This method iterates through the elicitation requests in the last active response message's contents,
     * and cancels any awaiting jobs associated with these requests.
     */

    private fun cancelElicitationRequest() {
        // A null message or null contents gives an empty list, so nothing is cancelled.
        // A form still waiting for the user is closed: its answer can no longer reach the server.
        val elicitationIdentifiers =
            lastActiveResponseMessage?.contents?.filterIsInstance<MessageContent.ElicitationRequest>()
                ?.onEach { it.isSubmitted = true }?.map { it.request.identifier }
                ?: emptyList()
        for (identifier in elicitationIdentifiers) {
            ElicitationManager.getInstance().cancelAwaitingJob(identifier)
        }
    }

    override fun dispose() {
        // Sensitive auto-allow entries are cleared per conversation id; super.dispose runs last,
        // after this class's own resources are released.
        ToolConfirmationManager.getInstance().clearSensitiveAutoAllow(session.conversationId)
        cancelToolInvocations()
        featureFlagConnection.dispose()
        workingSetViewModel.dispose()
        componentScope.cancel()
        super.dispose()
    }

    private fun refreshLoadingIndicatorState() {
        // A null graph counts as no running call, a null toolCalls list counts as empty, and only
        // the exact status string "running" matches.
        fun hasRunningToolCall(graph: Graph<MessageContent>?): Boolean {
            return graph?.filterIsInstance<MessageContent.AgentRound>()
                ?.flatMap { it.agentRound.toolCalls.orEmpty() }
                ?.any { it.status == "running" }
                ?: false
        }

        val anyRunningToolCall = hasRunningToolCall(lastActiveResponseMessage?.contents)

        // Example: the main message has a running call and a sub-turn is set but has none running,
        // which gives NoRunningAgentToolCalls; with no sub-turn it gives HasRunningAgentToolCalls.
        val state = if (!anyRunningToolCall) {
            CopilotAgentLoadingState.NoRunningAgentToolCalls
        } else {
            if (currentSubTurn == null) {
                CopilotAgentLoadingState.HasRunningAgentToolCalls
            } else {
                val anyRunningSubTurnToolCall = hasRunningToolCall(currentSubTurn?.contents)
                if (anyRunningSubTurnToolCall) {
                    CopilotAgentLoadingState.HasRunningAgentToolCalls
                } else {
                    CopilotAgentLoadingState.NoRunningAgentToolCalls
                }
            }
        }

        updateLoadingIndicatorState(state)
    }

    private fun completeLoadingIndicator() {
        updateLoadingIndicatorState(CopilotAgentLoadingState.Completed)
    }

    private fun updateLoadingIndicatorState(value: LoadingIndicatorState) {
        // Only the first LoadingIndicator in the graph receives the state; if there is none, the
        // call is a no-op.
        lastActiveResponseMessage?.contents?.filterIsInstance<MessageContent.LoadingIndicator>()?.firstOrNull()?.state =
            value
    }

    /**
     * Removes every item matching the predicate (by default all items), then adds the new one; the
     * block always returns true, so a render is always queued.
     */
    private fun <T : MessageContent> clearAndAddContent(
        messageContentsLayout: MessageContentsLayout,
        predicate: (MessageContent) -> Boolean = { true },
        newContent: () -> T
    ) = updateContentsAndRender { contents ->
        contents.removeIf(predicate)
        contents.add(newContent(), messageContentsLayout)
        true
    }

    // Re-renders only when no existing content merged the update and new content was added.
    private inline fun <reified T : MessageContent> addOrUpdateContent(
        messageContentsLayout: MessageContentsLayout,
        crossinline tryMerge: (T) -> Boolean,
        crossinline newContent: () -> T
    ) = updateContentsAndRender { contents ->
        val existingContents = contents.filterIsInstance<T>()
        // any stops at the first tryMerge returning true, so at most one existing item absorbs the
        // update and later ones are not tried.
        if (!existingContents.any(tryMerge)) {
            contents.add(newContent(), messageContentsLayout)
            true
        } else {
            false
        }
    }

    private inline fun <reified T : MessageContent> addOrUpdateSubTurnContent(
        messageContentsLayout: MessageContentsLayout,
        crossinline tryMerge: (T) -> Boolean,
        crossinline newContent: () -> T,
    ) {
        // Without a current sub-turn the update is dropped.
        val subTurn = currentSubTurn ?: return
        val existingContents = subTurn.contents.filterIsInstance<T>()
        if (!existingContents.any(tryMerge)) {
            messageContentsLayout.add(subTurn.contents, newContent())
            // The sub-turn is notified directly instead of going through updateContentsAndRender,
            // so no runInEdt wrapping happens here.
            subTurn.notifyContentsChanged()
        }
    }

    /**
     * The block runs on the caller's thread; only renderContents is queued on the EDT, and only
     * when the block returns true.
     */
    private fun renderContents(contents: Graph<MessageContent>) {
        lastActiveResponseComponent?.renderContents(contents)
    }

    private fun updateContentsAndRender(block: Graph<MessageContent>.(Graph<MessageContent>) -> Boolean) {
        lastActiveResponseMessage?.let { message ->
            message.contents?.let { contents ->
                if (contents.block(contents)) {
                    runInEdt {
                        renderContents(contents)
                    }
                }
            }
        }
    }

    /**
     * The UI refresh and the persistence write happen only if `rename` accepts the new name. The
     * persistence write is launched without waiting, so the method returns before the name is
     * stored.
     */
    fun renameSession(newName: String, source: CopilotAgentSessionNameSource) {
        val renamed = session.name.rename(newName, source)
        if (!renamed) {
            return
        }
        // If there is a renaming request, trigger the UI update
        runInEdt {
            component.refreshSessionName()
        }
        coroutineScope.launch {
            persistenceService.renameSession(session.id, session.name.toPersistedChatSessionName())
        }
    }

    /**
     * The suggest-next panel is touched only when the event was not discarded, the custom agent
     * flag is on, and the new mode is an agent or ask kind. In every other case the panel keeps
     * its current state.
     */
    override fun onChatModeChanged(event: ChatModeChangeEvent) {
        if (event.discarded) {
            return
        }

        if (!FeatureFlagManager.isCustomAgentEnabled()) {
            return
        }

        val newMode = event.newMode
        val isAgentOrAskMode = newMode.isAgentKind || newMode.isAskKind

        if (!isAgentOrAskMode) {
            return
        }

        // An empty message list yields false. For example, if the last message is a request, or a
        // response whose status is not OK, the panel is hidden.
        val lastMessageIsResponseWithStatusOk = session.messages.takeIf { it.isNotEmpty() }
            ?.let { it.last().run { type.isResponse() && status.isOk } } ?: false

        if (lastMessageIsResponseWithStatusOk) {
            component.chatSuggestNextPanel.showPanel(newMode)
        } else {
            component.chatSuggestNextPanel.hidePanel()
        }
    }

    /**
     * Returns early if the user declines, or if the component is no longer among the displayed
     * ones (index -1).
     */
    override fun onRestoreToCheckpoint(messageComponent: CopilotAgentMessageComponent, message: CopilotAgentMessage) {
        if (!restoreHelper.confirmRestoration()) {
            return
        }

        val messageComponents = component.messageComponents
        val messageIndex = messageComponents.indexOf(messageComponent)

        if (messageIndex == -1) return

        val affectedFiles = restoreHelper.findAffectedFiles(messageComponents, messageIndex)
        val filesToRestore = restoreHelper.determineFileRestorationStates(
            messageComponents, messageIndex, affectedFiles
        )

        // The files the restored requests changed leave the working set; the other files stay as
        // the user left them (kept, undone or still pending). An earlier request's pending change
        // to a restored file stays pending, its diff starting where it started.
        val pendingFrom = filesToRestore.keys.mapNotNull { file -> diffService.getOriginalContent(file)?.let { file to it } }.toMap()
        filesToRestore.keys.forEach { workingSetViewModel.removeItem(it) }

        // Files are written back before the conversation is cut at `messageComponent`. The
        // restored request's text is then put back in the input for editing.
        restoreHelper.restoreFiles(filesToRestore + pendingFrom)
        pendingFrom.forEach { (file, before) ->
            filesToRestore.getValue(file).takeIf { it != before }?.let { addWorkingSetItem(file); markWorkingSetItemUpdated(file, it) }
        }
        restoreToMessage(messageComponent)
        // Update the input panel with the restored message content
        updateInputText(message.stringContent)
    }

    private fun updateInputText(input: String) {
        component.inputPanel.textInputArea.text = input
        // Sets the visible text area and also passes the text to `updateInput`, so both stay in
        // agreement.
        updateInput(input)
    }

    override fun onRedoLastRequest() {
        if (deletedTurnIdsList.isEmpty()) {
            return
        }
        // The id is consumed even when it turns out to be empty, so an empty entry is dropped
        // without restoring anything.
        val turnId = deletedTurnIdsList.removeAt(0)
        if (turnId.isEmpty()) {
            return
        }

        // The stored turn is restored on the IO dispatcher while the UI work below carries on at
        // once.
        coroutineScope.launch(Dispatchers.IO) {
            persistenceService.restoreTurn(session.id, turnId)
        }
        workingSetViewModel.acceptAllChanges()

        // `size` is taken before the turn's messages are appended, and `session.messages` must
        // still hold them under `turnId`.
        val size = component.messageComponents.size
        val toolMessagesForRedoRequest = session.messages.filter { it.turnId == turnId }

        runInEdt {
            toolMessagesForRedoRequest.forEach {
                component.addMessage(it)
            }
            component.updateToolBar() // Update toolbar after components are added
        }

        val messageComponents = component.messageComponents
        // The range starts one before the first appended component. For example, 5 existing
        // components plus 3 added gives indices 4 through 7. An earlier request's file, recorded
        // unchanged, stays as the user left it.
        val workingSetData = restoreHelper.extractChangedFilesFromComponents(
            messageComponents, size - 1 until messageComponents.size
        ).toList()
        workingSetData.forEach {
            workingSetViewModel.addItem(it.file)
            it.newContent?.let { newContent -> workingSetViewModel.markItemUpdated(it.file, newContent) }
            workingSetViewModel.showDiff(it.file, forceNewDiffView = true)
        }

        // Clears the input after the redo, the opposite of restore, which fills the input with the
        // old request.
        component.inputPanel.textInputArea.text = ""
        updateInput("")
    }

    /**
     * True while at least one deleted turn id is queued for redo.
     */
    fun haveRequestToRedo(): Boolean = deletedTurnIdsList.isNotEmpty()

    private fun updateToolbarActions() {
        val toolbarActions = buildToolbarActions()
        component.toolbarPanel.toolbarActionSection.replaceToolbarActions(toolbarActions)
    }

    /**
     * Returns true when nothing is pending, or when the user picked accept (YES) or discard (NO).
     * Cancel or closing the dialog returns false, and callers must then abort.
     */
    @RequiresEdt
    fun checkPendingChanges(): Boolean {
        if (!hasPendingChanges()) {
            return true
        }
        // The count of changed files is only used for the dialog text.
        val pendingFiles = getCurrentWorkingSet().count { workingSetViewModel.hasChanges(it) }
        return when (showConfirmationDialog(pendingFiles)) {
            Messages.YES -> {
                acceptAllChanges()
                true
            }

            Messages.NO -> {
                discardAllChanges()
                true
            }

            else -> false
        }
    }

    /**
     * The buttons map in order to `Messages.YES` (accept), `Messages.NO` (discard) and cancel,
     * which `checkPendingChanges` relies on.
     */
    private fun showConfirmationDialog(pendingFiles: Int): Int {
        return Messages.showYesNoCancelDialog(
            project,
            CopilotBundle.get(
                "copilot.agent.session.action.new.conversation.confirmation.message",
                pendingFiles
            ),
            CopilotBundle.get("copilot.agent.session.action.new.conversation"),
            CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.accept"),
            CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.discard"),
            CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.cancel"),
            Messages.getQuestionIcon()
        )
    }

    /**
     * A request and the response right after it are deleted as a pair. If the request is the last
     * message and has no response, nothing is removed.
     */
    override fun delete(message: Message) {
        if (!checkPendingChanges()) {
            return
        }
        val request = message as? CopilotAgentMessage ?: return
        val index = session.messages.indexOf(request)

        if (index == -1) {
            return
        }

        val nextIndex = index + 1

        if (nextIndex >= session.messages.size) {
            return
        }

        val response = session.messages[nextIndex]

        // The higher index is removed first so that `index` still points at the request. For
        // example, index 4 removes 5 and then 4.
        session.messages.removeAt(nextIndex)
        session.messages.removeAt(index)
        component.removeMessagesIf {
            it is CopilotAgentMessageComponent && (it.message == request || it.message == response)
        }

        // The UI and the in-memory list are already updated; persistence follows on the IO
        // dispatcher.
        coroutineScope.launch(Dispatchers.IO) {
            deleteRequest(request)
        }
    }

    override fun onContinue() {
        val userMessage = lastActiveRequestMessage
        val dataContext = DataManager.getInstance().getDataContext(component)
        val modelId = userMessage?.model ?: CopilotAgentDataKeys.MODEL_ID.getData(dataContext)
        val chatMode = userMessage?.chatMode
        val customChatModeId = userMessage?.customChatModeId
        val agent = userMessage?.agent
        val agentName = agent?.slug
        // Reuse the last request's ranged file references, otherwise fall back to the context selections
        val selectionReferenceList = userMessage?.references
            ?.filterIsInstance<FileChatReference>()
            ?.filter { it.range != null }?: CopilotAgentDataKeys.CONTEXT_SELECTIONS.getData(dataContext) ?: emptyList()
        // Unranged file references and directories are resolved to VirtualFiles, and any URL that
        // no longer resolves is dropped by `mapNotNull`.
        val referenceList = userMessage?.references?.mapNotNull {
            when(it) {
                is FileChatReference -> if (it.range == null) VirtualFileManager.getInstance().findFileByUrl(it.uri) else null
                is DirectoryChatReference -> VirtualFileManager.getInstance().findFileByUrl(it.uri)
                else -> null
            }
        } ?: ((CopilotAgentDataKeys.CONTEXT_FILES.getData(dataContext)) ?: emptyList())
        

        val editor = getCurrentEditor(project, dataContext)

        // Sends the fixed text "Continue" with the settings gathered above, in the parameter order
        // `sendMessage` expects.
        sendMessage(
            "Continue",
            modelId,
            referenceList,
            editor,
            chatMode,
            customChatModeId,
            agentName,
            selectionReferenceList,
        )

    }

    // region Working set handlers

    private fun onFileAdded(session: CopilotAgentSession, file: VirtualFile) {
        // Files whose original content cannot be read start from an empty baseline
        val originalContent = try {
            FileUtil.getOriginalContent(file)
        } catch (e: Exception) {
            ""
        }
        // The item is added to the list before the sync coroutine is launched, so the sync runs
        // against a list that already holds it.
        val item = WorkingSetItem(file, originalContent)

        session.workingSet.add(item)

        coroutineScope.launch {
            syncWorkingSetItem(session, item)
        }
    }

    /**
     * Files are matched by URL rather than by object identity, so two VirtualFile instances for
     * the same location count as the same file.
     */
    private fun isSameFile(
        file: VirtualFile,
        item: WorkingSetItem
    ) = item.file.url == file.url

    private fun onFileRemoved(session: CopilotAgentSession, file: VirtualFile) {
        // onFileAdded does not check for an existing entry, so one file can appear more than once;
        // removeIf drops every entry with that URL.
        session.workingSet.removeIf { isSameFile(file, it) }

        coroutineScope.launch {
            syncFileRemoval(session, file)
        }
    }

    private fun onFileContentChanged(session: CopilotAgentSession, file: VirtualFile, newContent: String) {
        // One state object is shared by all matching entries and is also passed to the sync, so
        // both see the same instance.
        val state = WorkingSetItemState.PendingChanges(newContent)

        // filter returns a new list, but it holds the same item objects, so setting state changes
        // the entries in the session. If no entry matches, nothing changes locally, but the sync
        // is still launched.
        session.workingSet.filter { it.file.url == file.url }.forEach { it.state = state }

        coroutineScope.launch {
            syncFileChange(session, file, state)
        }
    }

    private fun onFileChangesResolved(session: CopilotAgentSession, file: VirtualFile) {
        // Resets matching entries to NoChange, the opposite of onFileContentChanged, and syncs
        // that state the same way.
        val state = WorkingSetItemState.NoChange

        session.workingSet.filter { it.file.url == file.url }.forEach { it.state = state }

        coroutineScope.launch {
            syncFileNoChange(session, file, state)
        }
    }

    // Drops the working-set entry when its persisted diff is invalid or no longer pending
    private fun restorePendingDiff(file: VirtualFile) {
        // Either condition alone triggers cleanup. Only a valid persisted diff that is still
        // pending keeps the entry. The invalid check runs first, so hasPendingDiff is not
        // consulted for invalid paths.
        if (diffPersistenceService.isFileInvalid(file.path) || !diffService.hasPendingDiff(file)) {
            // Pending updates are resolved before the item is removed. The persisted record is
            // then deleted by path.
            workingSetViewModel.resolveItemUpdates(file)
            workingSetViewModel.removeItem(file)

            diffPersistenceService.removePendingDiff(file.path)
        }
    }

    // endregion

    // region Message builders

    private fun createRemoteAgent(agentSlug: String) = if (agentSlug == "github-copilot-coding-agent") {
        // This one slug is built locally with fixed text and a null id. Every other slug is looked
        // up through a new RemoteAgentService instance on each call.
        RemoteAgent(
            slug = agentSlug,
            name = "GitHub Copilot Coding Agent",
            description = "AI assistant for code generation and editing",
            avatarUrl = null,
            avatar = null,
        )
    } else {
        RemoteAgentService().getRemoteAgentBySlug(agentSlug)
    }

    private fun buildNewRequestMessage(
        message: String,
        contextFiles: List<VirtualFile>?,
        currentEditor: Editor?,
        agentSlug: String?,
        chatMode: String?,
        contextSelectionReferences: List<FileChatReference>,
        modelId: ModelId?,
        customChatModeId: String?,
        newRequestMessage: CopilotAgentMessage
    ) {
        newRequestMessage.stringContent = message
        // stringContent keeps the plain text, while rawContent also embeds the context files; a
        // null list is treated as empty.
        newRequestMessage.rawContent = createMessageWithVirtualFiles(message, contextFiles ?: emptyList())
        newRequestMessage.editor = currentEditor
        newRequestMessage.agent = agentSlug?.let(::createRemoteAgent)

        // Example: "a\n\nb" splits into [a, "", b] with lastIndex 2 and becomes "a  \n\nb".
        // Non-empty lines before the last get two trailing spaces, empty lines get only the
        // newline, and the last line gets neither.
        val formattedMessage = message.lines().foldIndexed(StringBuilder()) { index, acc, line ->
            if (line.isNotEmpty()) {
                acc.append(line)
                if (index != message.lines().lastIndex) {
                    acc.append("  ") // Add two spaces for markdown line break, otherwise line breaks will be ignored
                }
            }
            if (index != message.lines().lastIndex) {
                acc.append("\n") // Add line break for non-last lines
            }
            return@foldIndexed acc
        }.toString()

        newRequestMessage.contents.add(MessageContent.Markdown(formattedMessage), chatMode.getMessageContentsLayout())

        // References are collected in a fixed order: the current editor first, then the context
        // files, then selection ranges.
        val fileChatReferences = mutableListOf<ChatReference>()
        var currentFileUri: String? = null

        val currentFile = currentEditor?.virtualFile
        if (currentEditor != null && currentFile != null) {
            val editorFileUri = currentFile.toFileChatReference().uri
            val referenceOnSelection = currentEditor.toSelectionFileChatReferenceOrNull(editorFileUri)
            // A selection in the current editor takes the place of the whole-file reference
            if (referenceOnSelection != null && fileChatReferences.none { it == referenceOnSelection }) {
                fileChatReferences.add(referenceOnSelection)
            } else if (fileChatReferences.none { it is FileChatReference && it.uri == editorFileUri && it.range == null }) {
                fileChatReferences.add(currentFile.toFileChatReference())
            }
            // currentFileUri is the whole-file URI even when a selection reference was added. It
            // stays null when there is no editor or the editor has no file.
            currentFileUri = editorFileUri
        }

        contextFiles?.forEach { contextFile ->
            when {
                contextFile.isDirectory -> {
                    fileChatReferences.add(contextFile.toDirectoryChatReference())
                }
                // Names ending in .tool-type, in any letter case, become MCP tool references.
                // These are deduplicated only against other tool references with the same URI.
                contextFile.name.endsWith(".tool-type", ignoreCase = true) -> {
                    val toolRef = contextFile.toMcpToolChatReference()
                    if (fileChatReferences.none { ref -> ref is McpToolChatReference && ref.uri == toolRef.uri }) {
                        fileChatReferences.add(toolRef)
                    }
                }
                else -> {
                    val fileRef = contextFile.toFileChatReference()
                    // A file is skipped only when a whole-file reference (range == null) with the
                    // same URI is already present. A selection on that file does not block it, so
                    // a current-editor selection plus the same file in contextFiles gives two
                    // references.
                    if (fileChatReferences.none { it is FileChatReference && it.uri == fileRef.uri && it.range == null }) {
                        fileChatReferences.add(fileRef)
                    }
                }
            }
        }

        // Only references that carry a range are added, and any reference already present as an
        // equal one is skipped.
        contextSelectionReferences.filter { context ->
            context.range != null
        }.forEach { contextRef ->
            if (fileChatReferences.none { it == contextRef }) {
                fileChatReferences.add(contextRef)
            }
        }

        // The context block is added even when there are no references, and it carries the current
        // file URI or null.
        newRequestMessage.contents.add(
            MessageContent.UserMessageContext(fileChatReferences, currentFileUri),
            chatMode.getMessageContentsLayout()
        )

        if (fileChatReferences.isNotEmpty()) {
            // The references content is added only when the list is non-empty, and it is marked
            // hidden.
            newRequestMessage.contents.add(MessageContent.References(fileChatReferences).hide(), chatMode.getMessageContentsLayout())
        }

        newRequestMessage.model = modelId
        newRequestMessage.chatMode = chatMode
        newRequestMessage.customChatModeId = customChatModeId
    }

    private fun buildNewResponseMessage(
        chatMode: String?,
        customChatModeId: String?,
        newResponseMessage: CopilotAgentMessage
    ) {
        newResponseMessage.chatMode = chatMode
        newResponseMessage.customChatModeId = customChatModeId

        // The loading indicator is added under a fixed key and starts in the Initial state.
        newResponseMessage.contents.add(
            "LOADING_INDICATOR",
            MessageContent.LoadingIndicator(CopilotAgentLoadingState.Initial),
            chatMode.getMessageContentsLayout()
        )
    }

    // endregion

    // region Helpers

    private fun isContinueConfirmation(content: MessageContent): Boolean {
        return content is MessageContent.ContinueConfirmation
    }

    // endregion

    private fun onFileCreatedOrUpdated(
        filePath: String,
        content: String,
        pair: Pair<VirtualFile?, String?>
    ) {
        // The pair holds the file, or null, together with an error message.
        val (result, errorMessage) = pair

        if (result == null) {
            // A null file stops here with a warning that includes the error message; nothing is
            // added or shown.
            return log.warn("Failed to create or update file at path: $filePath with $errorMessage")
        }

        // On the EDT, the file is added to the working set, marked updated with the new content,
        // and its diff is shown, in that order.
        runInEdt {
            addWorkingSetItem(result)
            markWorkingSetItemUpdated(result, content)
            workingSetViewModel.showDiff(result, true)
        }
    }

    private fun matchesAnyContent(content: MessageContent): Boolean {
        // Returns true for every content, whatever its type.
        return true
    }

    /**
     * Uses identity (===), so only components holding these exact message objects match, not
     * components holding equal copies.
     */
    private fun isRequestOrResponseComponent(
        request: CopilotAgentMessage,
        response: CopilotAgentMessage,
        presentComponent: Component
    ) = presentComponent is CopilotAgentMessageComponent && (
            presentComponent.message === request ||
                presentComponent.message === response
            )

    

    /**
     * Passed to runInEdt so that content notification and rendering run on the event dispatch
     * thread, with listeners notified before render is called.
     */
    private inner class UpdateContentsAndRender(val contents: Graph<MessageContent>) :
        () -> Unit {
        override fun invoke() {
            renderContents(contents)
        }
    }

    /**
     * Declared inner so it can read and update the controller's session and turn-tracking fields.
     */
    private inner class ConversationProgressListener : CopilotAgentConversationProgressListener {
        /**
         * Reset whenever a new turn id arrives, so the screen-reader announcement fires once per
         * turn.
         */
        private var hasAnnouncedGenerating: Boolean = false

        override fun onConversationIdReply(conversationId: String) {
            session.conversationId = conversationId
        }

        /**
         * Tags the request and response messages on every call, even a repeated one. State is
         * reset and a sub-turn is built only when the id changes. For example, turn "b" with
         * parent "a" adds SubTurn("b","a"). A later turn "c" with a null parent clears
         * currentSubTurn.
         */
        override fun onTurnIdReply(turnId: String, parentTurnId: String?) {
            val requestMessage = lastActiveRequestMessage
            requestMessage?.turnId = turnId

            lastActiveResponseMessage?.turnId = turnId

            if (currentTurnId != turnId) {
                currentTurnId = turnId
                currentParentTurnId = parentTurnId
                hasAnnouncedGenerating = false

                // A top-level turn returns here, after the working set files' content is captured.
                if (parentTurnId == null) {
                    currentSubTurn = null
                    captureTurnStartFileState(turnId)
                    return
                }

                val subTurn = MessageContent.SubTurn(turnId, parentTurnId)
                currentSubTurn = subTurn

                // Add to lastActiveResponseMessage's contents
                updateContentsAndRender {
                    add(subTurn, lastActiveResponseMessage.messageContentsLayout)
                    // Returning true reports that a node was added.
                    true
                }

                // Capture original content for working set files
                captureTurnStartFileState(turnId)
            }
        }

        override fun onModelInformationReply(
            modelName: String?,
            modelProviderName: String?,
            modelBillingMultiplier: String?
        ) {
            // The message keeps the model information even when no component exists yet to show
            // it.
            val modelInfo = ModelInformation(modelName, modelProviderName, modelBillingMultiplier)
            lastActiveResponseMessage?.modelInformation = modelInfo
            val component = lastActiveResponseComponent
            if (component != null) {
                component.updateModelInformation(modelInfo)
            }
        }

        /**
         * Capture original file content at the start of each turn.
         */
        private fun captureTurnStartFileState(turnId: String) {
            // Each item's turnOriginalContent gets an entry for this turn, so a sub-turn keeps its
            // parent turn's entry. A failure on one file is logged, and the loop moves on to the
            // remaining files.
            for (workingSetItem in session.workingSet) {
                try {
                    val currentContent = FileUtil.getOriginalContent(workingSetItem.file)
                    workingSetItem.turnOriginalContent += turnId to currentContent
                } catch (e: Exception) {
                    log.warn("Failed to capture original content for file ${workingSetItem.file.path}", e)
                }
            }
        }

        override fun onSteps(steps: List<Step>, parentTurnId: String?) {
            // parentTurnId is only tested for null. The steps go to currentSubTurn without
            // comparing its ids to parentTurnId.
            if (parentTurnId != null) {
                // Sub-turn - add to sub-turn's contents
                val layout = lastActiveResponseMessage.messageContentsLayout
                val subTurn = currentSubTurn
                if (subTurn != null) {
                    val existingSteps = subTurn.contents.filterIsInstance<MessageContent.Steps>()
                    // any stops at the first Steps block whose tryMerge accepts the new steps. A
                    // new Steps node is added, and listeners are notified, only when no block
                    // accepts them.
                    if (!existingSteps.any { it.tryMerge(steps) }) {
                        subTurn.contents.add(MessageContent.Steps(steps, false), layout)
                        subTurn.notifyContentsChanged()
                    }
                }
            } else {
                // Top-level turn - add to main contents
                val layout = lastActiveResponseMessage.messageContentsLayout
                updateContentsAndRender {
                    val existingSteps = filterIsInstance<MessageContent.Steps>()
                    // The lambda returns false when the steps were merged into an existing block,
                    // and true when a new node was added.
                    if (!existingSteps.any { it.tryMerge(steps) }) {
                        add(MessageContent.Steps(steps, false), layout)
                        true
                    } else {
                        false
                    }
                }
            }
        }

        /**
         * Confirmation requests are ignored by this listener.
         */
        override fun onConfirmationRequest(confirmationRequest: ConfirmationRequest) {
            // NO-OP
        }

        /**
         * Notifications are ignored by this listener.
         */
        override fun onNotifications(notifications: List<ChatNotification>) {
            // NO-OP
        }

        override fun onReply(reply: String, annotations: List<ChatAnnotation>, parentTurnId: String?) {
            // Announce generating response for screen readers on first reply
            if (!hasAnnouncedGenerating) {
                // The announcement is posted to the EDT for the screen reader.
                runInEdt {
                    CopilotScreenReaderUtil.announce(
                        CopilotBundle.get("copilot.screenReader.generating.text"),
                        false,
                    )
                }
                // The flag is set right away instead of inside the EDT block, so replies that
                // arrive before the announcement runs do not queue another one.
                hasAnnouncedGenerating = true
            }

            if (parentTurnId != null) {
                // Sub-turn - add to sub-turn's contents
                val layout = lastActiveResponseMessage.messageContentsLayout
                val subTurn = currentSubTurn
                if (subTurn != null) {
                    val markdowns = subTurn.contents.filterIsInstance<MessageContent.Markdown>()
                    // Reply text first goes to an existing Markdown block through tryMerge. A new
                    // Markdown node is created, and the sub-turn notified, only when none accepts
                    // it.
                    if (!markdowns.any { it.tryMerge(reply, annotations) }) {
                        subTurn.contents.add(MessageContent.Markdown(reply, annotations), layout)
                        subTurn.notifyContentsChanged()
                    }
                }
            } else {
                // Top-level turn - add to main contents
                val layout = lastActiveResponseMessage.messageContentsLayout
                updateContentsAndRender {
                    val markdowns = filterIsInstance<MessageContent.Markdown>()
                    // Same merge-or-add rule as the sub-turn branch. The lambda's return value
                    // tells whether a new Markdown node was added.
                    if (!markdowns.any { it.tryMerge(reply, annotations) }) {
                        add(MessageContent.Markdown(reply, annotations), layout)
                        true
                    } else {
                        false
                    }
                }
            }
        }

        override fun onReferences(references: List<ChatReference>, parentTurnId: String?) {
            // Check if this is a subagent round
            if (parentTurnId != null) {
                // This is a subagent round - add or merge to sub-turn's contents
                val layout = getMessageContentsLayout(lastActiveResponseMessage)
                // With a non-null parentTurnId but no sub-turn open, the references are silently
                // discarded.
                val subTurn = currentSubTurn
                if (subTurn != null) {
                    // Merge new references with the most relative References, or add new
                    val existingRefs = subTurn.contents.filterIsInstance<MessageContent.References>()
                    // any stops at the first References whose tryMerge returns true, so at most
                    // one node absorbs the list; with three References where the second merges,
                    // the third is never tried.
                    val merged = existingRefs.any { 
                        it.tryMerge(references)
                    }
                    if (!merged) {
                        // Sub-turn additions go through layout.add and notify only the sub-turn
                        // itself; no EDT render is queued on this path.
                        layout.add(subTurn.contents, MessageContent.References(references))
                        subTurn.notifyContentsChanged()
                    }
                }
            } else {
                // This is a main agent round - add or merge to message contents
                val layout = getMessageContentsLayout(lastActiveResponseMessage)
                // The layout is looked up before this check, but nothing is added when there is no
                // active response.
                val contents = lastActiveResponseMessage?.contents ?: return
                
                // Merge new references with the most relative References, or add new
                val existingRefs = contents.filterIsInstance<MessageContent.References>()
                val merged = existingRefs.any { 
                    it.tryMerge(references)
                }
                if (!merged) {
                    contents.add(MessageContent.References(references), layout)
                }
                
                if (!merged) {
                    // Only an added node triggers a render here; a successful merge changes an
                    // existing node in place without queuing UpdateContentsAndRender.
                    runInEdt(null, UpdateContentsAndRender(contents))
                }
            }
        }

        /**
         * Follows the same merge-or-add routing as onReferences, but for AgentRound contents, and
         * it always finishes with a loading-indicator refresh, even when the round was dropped or
         * merged.
         */
        override fun onEditAgentRound(editAgentRound: AgentRound, parentTurnId: String?) {
            // Check if this is a subagent round
            if (parentTurnId != null) {
                // This is a subagent round - add or merge to sub-turn's contents
                val layout = getMessageContentsLayout(lastActiveResponseMessage)
                val subTurn = currentSubTurn
                if (subTurn != null) {
                    // Merge new edit round with the most relative AgentRound, or add new
                    val existingRounds = subTurn.contents.filterIsInstance<MessageContent.AgentRound>()
                    // Like the references path, the first round that accepts the merge ends the
                    // search, so an edit round is never applied to two nodes.
                    val merged = existingRounds.any { 
                        it.tryMerge(editAgentRound)
                    }
                    if (!merged) {
                        layout.add(subTurn.contents, MessageContent.AgentRound(editAgentRound))
                        subTurn.notifyContentsChanged()
                    }
                }
            } else {
                // This is a main agent round - add or merge to message contents
                val layout = getMessageContentsLayout(lastActiveResponseMessage)
                val contents = lastActiveResponseMessage?.contents
                if (contents != null) {
                    // Merge new edit round with the most relative AgentRound, or add new
                    val existingRounds = contents.filterIsInstance<MessageContent.AgentRound>()
                    val merged = existingRounds.any { 
                        it.tryMerge(editAgentRound)
                    }
                    if (!merged) {
                        contents.add(MessageContent.AgentRound(editAgentRound), layout)
                    }
                    
                    if (!merged) {
                        runInEdt(null, UpdateContentsAndRender(contents))
                    }
                }
            }
            
            // Refresh loading indicator state after processing edit round
            refreshLoadingIndicatorState()
        }

        override fun onFilter(message: String) {
            // The status is set before the contents check, and it has no effect when no response
            // is active.
            lastActiveResponseMessage?.status = CopilotAgentMessageStatus.FILTERED

            val layout = getMessageContentsLayout(lastActiveResponseMessage)
            val contents = lastActiveResponseMessage?.contents ?: return
            
            // Replace all existing contents with the filter notice
            contents.removeIf { true }
            // After clearing, the Filter notice is the only content left, so earlier references
            // and rounds are no longer shown.
            contents.add(MessageContent.Filter(message), layout)

            runInEdt(null, UpdateContentsAndRender(contents))
        }

        override fun onError(
            message: String, code: Int?, reason: String?, modelName: String?, modelProviderName: String?
        ) {
            // Code 10000 gets its own branch: it appends a ContinueConfirmation and leaves the
            // status unchanged, while every other code, including null, marks the message as an
            // error.
            when (code) {
                10000 -> {
                    val contents = lastActiveResponseMessage?.contents ?: return
                    // The confirmation is built from the error message text and added to the
                    // existing contents without removing anything.
                    contents.add(MessageContent.ContinueConfirmation.build {
                        text(message)
                    }, getMessageContentsLayout(lastActiveResponseMessage))
                    runInEdt(null, UpdateContentsAndRender(contents))
                }
                else -> {
                    // Unlike the 10000 branch, this marks the message ERROR before appending an
                    // Error node that carries the code, reason and model details.
                    lastActiveResponseMessage?.status = CopilotAgentMessageStatus.ERROR
                    val contents = lastActiveResponseMessage?.contents ?: return
                    contents.add(
                        MessageContent.Error(message, code, reason, modelName, modelProviderName),
                        getMessageContentsLayout(lastActiveResponseMessage)
                    )
                    runInEdt(null, UpdateContentsAndRender(contents))
                    return
                }
            }
        }

        override fun onCompleted() {
            this@CopilotAgentSessionController.component.allowSubmit()
            completeLoadingIndicator()
            // Input and the loading indicator are reset before these early returns, so the UI
            // unlocks even when no request, response or turn id is present.
            val request = lastActiveRequestMessage ?: return
            val response = lastActiveResponseMessage ?: return
            val turnId = request.turnId ?: return

            // Collapse existing steps after completed message
            response.contents.filterIsInstance<Steps>().forEach { it.collapsed = true }

            // Save working set data, render it and keep the data in the message
            if (session.workingSet.isNotEmpty()) {
                // Each item is compared against its content recorded for this turn, or against its
                // overall original if none was recorded. Only PendingChanges items yield an entry,
                // while NoChange items and items whose lookup throws are dropped. For example,
                // three items (one NoChange, one throwing, one pending) give a one-element list.
                val workingSetData = session.workingSet.mapNotNull {
                    try {
                        val originalContent = it.turnOriginalContent[turnId] ?: it.originalContent
                        when (val state = it.state) {
                            is WorkingSetItemState.PendingChanges -> {
                                state.content
                            }

                            WorkingSetItemState.NoChange -> null
                        }?.let { data ->
                            WorkingSetData(it.file, originalContent, data)
                        }
                    } catch (e: Exception) {
                        null
                    }
                }

                if (workingSetData.isNotEmpty()) {
                    // The snapshot is attached to the request in hidden form, using the layout of
                    // the response message.
                    request.contents.add(WorkingSet(workingSetData).hide(), getMessageContentsLayout(lastActiveResponseMessage))
                    // Refresh for elements rendering
                    lastActiveRequestMessage?.let { session.messages.remove(it) } // Force rebuild of UI component
                    lastActiveResponseMessage?.let { session.messages.remove(it) } // Force rebuild of UI component
                    session.messages.add(request)
                    session.messages.add(response)
                    lastActiveRequestMessage = request
                    lastActiveRequestComponent?.updateToolbarActions()
                }
            }
            // The response toolbar is refreshed on the EDT whether or not a working set was
            // attached.
            runInEdt {
                lastActiveResponseComponent?.updateToolbarActions()
            }
            cancelElicitationRequest()

            // Persist the turn completion
            val turn = listOf(request, response).toPersistedAgentTurns(session.id).firstOrNull() ?: return
            // Saving runs asynchronously. If the messages convert to no turn, the method has
            // already returned and the panel and announcement below are skipped.
            coroutineScope.launch {
                persistTurn(this@CopilotAgentSessionController, turn)
            }

            // Update current state of next suggestion
            this@CopilotAgentSessionController.component.chatSuggestNextPanel.showPanel(chatModeService.currentMode.value)

            // Gathers readable text breadth-first. At each level it takes Markdown text, then
            // non-blank agent-round replies, and then queues nested sub-turns. The visited set
            // expands each sub-turn only once. For example, contents [Markdown A, SubTurn(Markdown
            // B), AgentRound reply C] give A, C, B.
            runInEdt {
                val readableTexts = mutableListOf<String>()
                val visitedSubTurns = linkedSetOf<SubTurn>()
                val contentsQueue = ArrayDeque<List<MessageContent>>().apply {
                    add(response.contents.toList())
                }

                while (contentsQueue.isNotEmpty()) {
                    val currentContents = contentsQueue.removeFirst()

                    currentContents
                        .filterIsInstance<Markdown>()
                        .forEach { readableTexts += it.data.text }

                    currentContents
                        .filterIsInstance<MessageContent.AgentRound>()
                        .mapNotNull { it.agentRound.reply?.takeIf(String::isNotBlank) }
                        .forEach { readableTexts += it }

                    currentContents
                        .filterIsInstance<SubTurn>()
                        .forEach { subTurn ->
                            if (visitedSubTurns.add(subTurn)) {
                                contentsQueue.add(subTurn.contents.toList())
                            }
                        }
                }

                // Pieces are joined with single spaces. If nothing readable was found, only the
                // ready label is announced, without a colon.
                val responseText = readableTexts.joinToString(" ").trim()
                val announcement = if (responseText.isNotEmpty()) {
                    "${CopilotBundle.get("copilot.screenReader.response.ready.text")}: $responseText"
                } else {
                    CopilotBundle.get("copilot.screenReader.response.ready.text")
                }
                CopilotScreenReaderUtil.announce(announcement, false)
            }
        }

        /**
         * Cancellation is delegated to the controller's own handler.
         */
        override fun onCancel() {
            this@CopilotAgentSessionController.onCancel()
        }

        /**
         * A title proposed by the conversation renames the session, recording Copilot as the name
         * source.
         */
        override fun onSuggestedTitle(title: String) {
            renameSession(title, CopilotAgentSessionNameSource.COPILOT)
        }

        /**
         * The full diff is replaced only when both a response message and an editor on the request
         * exist, otherwise the call does nothing.
         */
        override fun onUpdatedDocuments(updatedDocuments: List<UpdatedDocument>) {
            val message = lastActiveResponseMessage ?: return
            lastActiveRequestMessage?.editor?.let {
                message.fullDiff = DocumentDiff(
                    updatedDocuments = updatedDocuments,
                    editor = it
                )
            }
        }

        /**
         * Writes the error message, then a sentence ending in a settings action link that opens
         * the Copilot chat settings for changing the maximum tool attempts.
         */
        private fun onErrorMessageBuilder(message: String, builder: MessageBuilder) {
            builder.text(message)
            builder.text("\n\nYou can update the maximum tool attempts in ")
            builder.actionLink("settings", ActionLinkType.OpenSettingsCopilotChat)
            builder.text(".")
        }
    }

    companion object {
        const val LOADING_INDICATOR = "LOADING_INDICATOR"
        /**
         * A null message or a null chatMode both resolve to the Ask layout.
         */
        private val CopilotAgentMessage?.messageContentsLayout
            get() = getMessageContentsLayout(this?.chatMode)

        /**
         * For example, "Agent" and "Edit" (a turn that edits files) give
         * CopilotAgentMessageContentsLayout, null gives CopilotAskMessageContentsLayout, and any
         * other mode throws IllegalArgumentException.
         */
        private fun getMessageContentsLayout(chatMode: String?) = when(chatMode ?: "Ask") {
            "Ask" -> CopilotAskMessageContentsLayout
            "Agent", "Edit" -> CopilotAgentMessageContentsLayout
            else -> throw IllegalArgumentException("Unsupported chat mode: $chatMode")
        }

        @JvmName("messageContentsLayoutOf")
        private fun getMessageContentsLayout(message: CopilotAgentMessage?) = message.messageContentsLayout

        @JvmName("modeMessageContentsLayout")
        private fun String?.getMessageContentsLayout() = getMessageContentsLayout(this)

        /** A tool confirmation, continue prompt or elicitation form still waiting for the user. */
        private fun MessageContent.requiresUserAction(): Boolean = when (val content = reveal()) {
            is MessageContent.ToolConfirmation -> !content.submitted
            is MessageContent.ContinueConfirmation -> !content.submitted
            is MessageContent.ElicitationRequest -> !content.isSubmitted
            else -> false
        }

        /**
         * Lets lambdas with a Graph receiver call add(content, layout) while the layout decides
         * where the node is placed.
         */
        private fun Graph<MessageContent>.add(content: MessageContent, messageContentsLayout: MessageContentsLayout) = messageContentsLayout.add(this, content)

        /**
         * Same as the two-argument form, but the caller supplies the node id.
         */
        private fun Graph<MessageContent>.add(id: String, content: MessageContent, layout: MessageContentsLayout) = layout.add(this, id,content)
    }
}

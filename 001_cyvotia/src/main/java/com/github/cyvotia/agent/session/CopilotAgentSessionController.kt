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

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.ConversationService
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.input.InputSendStopListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.ReDoLastRequestAction
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.component.CopilotAgentSessionComponent
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.agent.window.actions.AgentSessionHistoryAction
import com.github.cyvotia.agent.window.actions.NewAgentSessionAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.diff.DiffPersistenceService
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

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
    override val conversationService: ConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent> =
        project.service<CopilotAgentConversationService>()
    private val chatModeService: ChatModeService = project.service<ChatModeService>()

    /**
     * Each controller creates its own bus and hands it to the component, so topics subscribed in
     * init only receive events posted for this session.
     */
    override val messageBus = CopilotMessageBus()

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
    private val persistenceService: AgentSessionPersistenceService
        get() = AgentSessionPersistenceService.getInstance(project)

    /**
     * Kotlin runs property initializers and init in declaration order, so the toolbar is built
     * here before init runs, and ReDoLastRequestAction receives the controller while it is still
     * being constructed.
     */
    override val component = CopilotAgentSessionComponent(project, coroutineScope, session, messageBus, buildToolbarActions())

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
        // The connection's parent is the project's plugin service, so the subscription lives as
        // long as that service, not as long as this session.
        project.messageBus.connect(CopilotPluginService.getInstance(project)).subscribe(ChatModeChangeListener.TOPIC, this)

        // Subscribe to feature flag changes to update toolbar visibility
        featureFlagConnection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { _ ->
            runInEdt { updateToolbarActions() }
        })

        // Initialize toolbar actions based on feature flags
        runInEdt { updateToolbarActions() }

        // Subscribe to working set changes from ViewModels
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { file ->
            session.workingSet.add(WorkingSetItem(file, WorkingSetItemState.Attachment))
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
                    else -> file.getText()
                }

                existingItem.state = WorkingSetItemState.PendingChanges(newContent)

                diffService.createUpdate(file, oldContent, newContent)

                coroutineScope.launch(Dispatchers.IO) {
                    diffPersistenceService.persistDiff(session.id, file, oldContent, newContent)
                    persistenceService.markItemUpdated(session.id, file, newContent)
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
                    item.state = WorkingSetItemState.PendingChanges(file.getText())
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
        val chatMode: ChatMode = chatModeService.getCurrentMode().value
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
        sendMessage(text, modelId, contextFiles, editor, toolCategory, customChatModeId, agentSlug, contextSelectionReferences, *progressHandlers)

        // Save the current input to history
        session.history.add(text, contextFiles ?: emptyList())

        // Prevent submit the input
        component.preventSubmit()
    }

    companion object {
        const val LOADING_INDICATOR = "LOADING_INDICATOR"
    }
}

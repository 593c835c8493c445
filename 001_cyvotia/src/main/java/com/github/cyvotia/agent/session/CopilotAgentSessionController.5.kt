/*
 * Drives one agent chat session by answering UI callbacks (chat mode switch, restore to
 * checkpoint, message delete, redo, continue) and keeping four things in step: the session's
 * message list, the message components shown in `component`, the working set view model, and the
 * persisted copy written through `persistenceService`. UI changes go through `runInEdt`, while
 * persistence calls run in `coroutineScope` and are not awaited. `restoreHelper`,
 * `workingSetViewModel`, `project` and `coroutineScope` are lateinit, so they must be assigned
 * before any callback fires. Deleted turn ids are queued in `deletedTurnIdsList` so a later redo
 * can bring them back.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeChangeEvent
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetViewModel
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.isResponse
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.toPersistedChatSessionName
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.ide.DataManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One object implements every per-session listener interface, so all callbacks share the same
 * session, component and working set state.
 */
class CopilotAgentSessionController(
    name: CopilotAgentSessionName = CopilotAgentSessionName(),
    persistenceService: AgentSessionPersistenceService = service(),
    attributionService: AttributionService = service(),
    private val listener: CopilotAgentSessionEventListener? = null,
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(),
    SessionEventListener,
    RestoreToCheckpointListener,
    DeleteMessageListener,
    RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener {
    /**
     * `onContinue` reads model, mode, agent and references from this message; when it is null,
     * each of them falls back to the component's data context.
     */
    private var lastActiveRequestMessage: CopilotAgentMessage? = null
    private lateinit var restoreHelper: AgentRestoreHelper
    /**
     * `onRedoLastRequest` takes ids from the front of this list, and `haveRequestToRedo` reports
     * whether it has any entries.
     */
    private var deletedTurnIdsList = mutableListOf<String>() // to track which turns were deleted from current session
    private lateinit var workingSetViewModel: CopilotAgentInputWorkingSetViewModel
    lateinit var project: Project
    private lateinit var coroutineScope: CoroutineScope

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
            ?.let { it.last().run { type.isResponse() && status.isOk() } } ?: false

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

        val keptFiles = restoreHelper.findAffectedFiles(messageComponents, messageIndex)
        val filesToRestore = restoreHelper.determineFileRestorationStates(
            messageComponents, messageIndex, keptFiles
        )

        // Extract data from component and update both session and view model
        val workingSetData = restoreHelper.extractWorkingSetDataFromComponents(
            messageComponents, 0..<messageIndex
        ).toList()
        // Both the view model and the session working set are emptied first, so no items from
        // later turns survive the rebuild.
        workingSetViewModel.clearItems()
        session.workingSet.clear()
        workingSetData.forEach {
            workingSetViewModel.addItem(it.file)
            it.newContent?.let { newContent -> workingSetViewModel.markItemUpdated(it.file, newContent) }
            workingSetViewModel.showDiff(it.file, showDiff = true)
        }

        // Files are written back before the conversation is cut at `messageComponent`. The
        // restored request's text is then put back in the input for editing.
        restoreHelper.restoreFiles(filesToRestore)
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
        // components plus 3 added gives indices 4 through 7.
        val workingSetData = restoreHelper.extractWorkingSetDataFromComponents(
            messageComponents, size - 1 until messageComponents.size
        ).toList()
        workingSetData.forEach {
            workingSetViewModel.addItem(it.file)
            it.newContent?.let { newContent -> workingSetViewModel.markItemUpdated(it.file, newContent) }
            workingSetViewModel.showDiff(it.file, showDiff = true)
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
}

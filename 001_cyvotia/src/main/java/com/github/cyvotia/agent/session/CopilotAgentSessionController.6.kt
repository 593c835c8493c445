/*
 * Keeps an agent session's working set of files in step with file events, and builds the request
 * and response messages of an agent chat. Each working-set handler changes the session's in-memory
 * list of WorkingSetItem entries first. It then launches a coroutine on the project's session
 * scope to sync that change, so the sync always starts after the list is already updated. The
 * message builders fill a CopilotAgentMessage in place: the request gets formatted markdown, a
 * context block and hidden references, and the response gets a loading indicator. Results of file
 * creation or update are applied on the EDT.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetViewModel
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.hide
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.toDirectoryChatReference
import com.github.cyvotia.chat.message.references.toFileChatReference
import com.github.cyvotia.chat.message.references.toMcpToolChatReference
import com.github.cyvotia.diff.DiffPersistenceService
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Project services are resolved once, when the controller is constructed, and reused by every
 * handler.
 */
class CopilotAgentSessionController(
    project: Project
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(),
    SessionEventListener,
    RestoreToCheckpointListener,
    DeleteMessageListener,
    RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener {

    /**
     * Coroutines launched here are children of the project's session scope from
     * SessionScopeManager, so they share that scope's lifetime and cancellation.
     */
    private val coroutineScope: CoroutineScope = SessionScopeManager.getInstance(project).sessionScope
    private val log = Logger.getLogger<CopilotAgentSessionController>()
    private val diffService = DiffService.getInstance(project)
    private val diffPersistenceService = DiffPersistenceService.getInstance(project)
    private val workingSetViewModel: CopilotAgentInputWorkingSetViewModel = project.service()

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
        val adapter = WorkingSetItem(file, originalContent)

        session.workingSet.add(adapter)

        coroutineScope.launch {
            syncWorkingSetItem(session, adapter)
        }
    }

    /**
     * Files are matched by URL rather than by object identity, so two VirtualFile instances for
     * the same location count as the same file.
     */
    private fun isSameFile(
        file: VirtualFile,
        it: WorkingSetItem
    ) = it.file.url == file.url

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
            id = null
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
            val currentFileUri1 = currentFile.toFileChatReference().uri
            val referenceOnSelection = toSelectionFileChatReferenceOrNull(currentEditor, currentFileUri1)
            // A selection in the current editor takes the place of the whole-file reference
            if (referenceOnSelection != null && fileChatReferences.none { it == referenceOnSelection }) {
                fileChatReferences.add(referenceOnSelection)
            } else if (fileChatReferences.none { it is FileChatReference && it.uri == currentFileUri1 && it.range == null }) {
                fileChatReferences.add(currentFile.toFileChatReference())
            }
            // currentFileUri is the whole-file URI even when a selection reference was added. It
            // stays null when there is no editor or the editor has no file.
            currentFileUri = currentFileUri1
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
            newRequestMessage.chatMode.getMessageContentsLayout()
        )

        if (fileChatReferences.isNotEmpty()) {
            // The references content is added only when the list is non-empty, and it is marked
            // hidden.
            newRequestMessage.contents.add(MessageContent.References(fileChatReferences).hide(), newRequestMessage.chatMode.getMessageContentsLayout())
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
}

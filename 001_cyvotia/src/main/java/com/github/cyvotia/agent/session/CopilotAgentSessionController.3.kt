/*
 * Runs the active turn of one agent chat session. It keeps the latest request message, the latest
 * response message and the response's UI component, and sends turn-scoped events from tools, MCP
 * servers and the coding agent into that response's contents. Each entry point first compares the
 * incoming turnId with the last request's turnId and drops events that do not match, so events
 * from earlier turns never change the current response. Contents are changed first and then
 * re-rendered on the EDT with runInEdt. File edits go into the working set view model, and
 * cancellation stops replies, tool confirmations and elicitations before letting the user submit
 * again.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetViewModel
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageStatus
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.chat.conversation.utils.toSensitiveAutoAllowKey
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One instance serves as the listener for all of these interfaces, so every callback reads and
 * writes the same last-active message fields.
 */
class CopilotAgentSessionController :
    AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(),
    SessionEventListener,
    RestoreToCheckpointListener,
    DeleteMessageListener,
    RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener {

    /**
     * Must be assigned before any method that uses it runs, because reading an unassigned lateinit
     * property throws.
     */
    private lateinit var project: Project

    private lateinit var coroutineScope: CoroutineScope

    /**
     * Its turnId is the gate that every turn-scoped method checks, so while it is null every
     * non-null incoming turnId is rejected.
     */
    private var lastActiveRequestMessage: CopilotAgentMessage? = null
    private var lastActiveResponseMessage: CopilotAgentMessage? = null
    /**
     * Can still be null when events for the current response arrive, so methods either render
     * through a safe call or refuse the event.
     */
    private var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    /**
     * Prevent multiple cancel requests from being processed concurrently.
     */
    private val isCancelling = AtomicBoolean(false)

    /**
     * Receives the working set updates from file edits and performs accept-all and discard-all.
     */
    private lateinit var workingSetViewModel: CopilotAgentInputWorkingSetViewModel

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
     * when no exception came back, and a failed write leaves the working set as it was.
     */
    fun createOrUpdateFile(turnId: String, filePath: String, content: String) {
        if (turnId != lastActiveRequestMessage?.turnId) return

        val future = FileUtil.createOrUpdateFileWithTimeout(project, filePath, "")
        future.thenAccept { (virtualFile, exception) ->
            if (exception == null) {
                addWorkingSetItem(virtualFile)
                markWorkingSetItemUpdated(virtualFile, content)
            }
        }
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

        // Inform ToolConfirmationManager for each tool call
        toolRequestIdentifiers.forEach { toolRequestIdentifier ->
            ToolConfirmationManager.getInstance().cancelAwaitingJob(toolRequestIdentifier)
        }

        // Cancel any pending MCP elicitation requests
        cancelElicitationRequest()
    }

}

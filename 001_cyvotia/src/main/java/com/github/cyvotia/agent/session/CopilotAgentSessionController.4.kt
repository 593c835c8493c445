/*
 * Keeps one agent session's latest response message up to date as progress arrives. It holds the
 * last active response message and an optional current sub-turn. The content helpers add new
 * content to one of these graphs or merge it into existing content. The main-message helpers
 * re-render on the EDT when something was added. The loading indicator is derived from whether
 * tool calls are still running, and dispose releases the tool confirmation state, tool
 * invocations, the bus connection and the working-set view model.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetViewModel
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.MessageContentsLayout
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.mcp.agent.lsp.ElicitationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.util.messages.MessageBusConnection

class CopilotAgentSessionController(
    name: String
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(name),
    SessionEventListener,
    RestoreToCheckpointListener,
    DeleteMessageListener,
    RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener {

    /**
     * Target of every content and loading-indicator update below; while it is null those helpers
     * silently do nothing.
     */
    private var lastActiveResponseMessage: CopilotAgentMessage? = null
    /**
     * When set, the loading check requires a running tool call inside this sub-turn as well, and
     * sub-turn content goes here instead of the main message.
     */
    private var currentSubTurn: MessageContent.SubTurn? = null
    /**
     * Both lateinit fields are read in dispose, so they must be assigned before dispose runs or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var featureFlagConnection: MessageBusConnection
    private lateinit var workingSetViewModel: CopilotAgentInputWorkingSetViewModel

    /**
     * Cancels all ongoing elicitation requests for the current session.
     *
     * This method iterates through the elicitation requests in the last active response message's contents,
     * and cancels any awaiting jobs associated with these requests.
     */

    private fun cancelElicitationRequest() {
        // A null message or null contents gives an empty list, so nothing is cancelled.
        val elicitationIdentifiers =
            lastActiveResponseMessage?.contents?.filterIsInstance<MessageContent.ElicitationRequest>()
                ?.map { it.request.identifier }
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
    private fun updateContentsAndRender(block: (Graph<MessageContent>) -> Boolean) {
        lastActiveResponseMessage?.let { message ->
            message.contents?.let { contents ->
                if (block(contents)) {
                    runInEdt {
                        renderContents(contents)
                    }
                }
            }
        }
    }
}

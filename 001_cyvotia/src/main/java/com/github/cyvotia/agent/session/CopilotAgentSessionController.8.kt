/*
 * Applies conversation progress events to the agent response currently being streamed, or to the
 * open sub-turn when an event carries a parent turn id. References and edit rounds are first
 * offered to existing contents of the same kind through tryMerge, and a new node is added through
 * the layout from getMessageContentsLayout only when none absorbs them. For main-turn additions,
 * filters and errors, UpdateContentsAndRender is queued on the EDT to notify and re-render. Events
 * that arrive before lastActiveResponseMessage or currentSubTurn is set are dropped, because every
 * path checks these fields first.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageStatus
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.tryMerge
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.message.references.ChatReference
import com.intellij.openapi.application.runInEdt

/**
 * Takes part in session, checkpoint, delete, redo, chat-mode and continuation callbacks through
 * the listener interfaces it implements, and builds on AbstractSessionController for session,
 * message and progress-event handling.
 */
class CopilotAgentSessionController : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(),
    SessionEventListener,
    RestoreToCheckpointListener, DeleteMessageListener, RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener {

    /**
     * The response message that progress is written to; while it is null, the main-turn handlers
     * return without changing anything.
     */
    private var lastActiveResponseMessage: CopilotAgentMessage? = null
    
    // Sub-turn state for tracking subagent rounds
    private var currentSubTurn: MessageContent.SubTurn? = null

    /**
     * Passed to runInEdt so that content notification and rendering run on the event dispatch
     * thread, with listeners notified before render is called.
     */
    private inner class UpdateContentsAndRender(val contents: Graph<MessageContent>) :
        () -> Unit {
        override fun invoke() {
            notifyContentsChanged()
            render()
        }
    }

    // Applies conversation progress (references, agent rounds, filters, errors)
    // to the current response message or to the current sub-turn.
    private inner class ConversationProgressListener : CopilotAgentConversationProgressListener {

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

    }

}

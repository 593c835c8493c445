/*
 * Turns the progress callbacks of an agent conversation into message content for the chat UI. The
 * inner ConversationProgressListener writes steps and reply text into the graph of contents of
 * lastActiveResponseMessage. Top-level content goes through updateContentsAndRender, while content
 * for a nested turn goes into the MessageContent.SubTurn held in currentSubTurn. onTurnIdReply
 * must come before onSteps or onReply for that turn. When currentSubTurn is null, sub-turn steps
 * and replies are not added anywhere.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageContentsLayout
import com.github.cyvotia.agent.message.CopilotAskMessageContentsLayout
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.MessageContentsLayout
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.tryMerge
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotScreenReaderUtil
import com.intellij.openapi.application.runInEdt

/**
 * Extends the generic session controller for agent sessions, messages and progress events, and
 * implements several session and message listener interfaces.
 */
class CopilotAgentSessionController(sessionManager: CopilotAgentSessionManager) :
    AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(),
    SessionEventListener, RestoreToCheckpointListener, DeleteMessageListener, RedoLastRequestListener, ChatModeChangeListener, ContinuationListener {
    private val log = Logger.getInstance(CopilotAgentSessionController::class)

    /**
     * The response message that progress callbacks update. When it is null, turn ids and model
     * information are not recorded on it, and the content layout falls back to Ask.
     */
    private var lastActiveResponseMessage: CopilotAgentMessage? = null

    /**
     * The Swing component for the last active response message.
     */
    internal var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    // Sub-turn management
    private var currentTurnId: String? = null
    /**
     * Holds the parent of currentTurnId, or null when the current turn is top-level.
     */
    private var currentParentTurnId: String? = null
    /**
     * Set only when a turn with a parent begins. onSteps and onReply write here whenever they
     * receive a non-null parentTurnId.
     */
    private var currentSubTurn: MessageContent.SubTurn? = null

    companion object {
        /**
         * A null message or a null chatMode both resolve to the Ask layout.
         */
        private val CopilotAgentMessage?.messageContentsLayout
            get() = getMessageContentsLayout(this?.chatMode)

        /**
         * For example, "Agent" gives CopilotAgentMessageContentsLayout, null gives
         * CopilotAskMessageContentsLayout, and any other mode such as "Edit" throws
         * IllegalArgumentException.
         */
        private fun getMessageContentsLayout(chatMode: String?) = when(chatMode ?: "Ask") {
            "Ask" -> CopilotAskMessageContentsLayout
            "Agent" -> CopilotAgentMessageContentsLayout
            else -> throw IllegalArgumentException("Unsupported chat mode: $chatMode")
        }

        /**
         * Lets lambdas with a Graph receiver call add(content, layout) while the layout decides
         * where the node is placed.
         */
        private fun Graph<MessageContent>.add(content: MessageContent, layout: MessageContentsLayout) = layout.add(this, content)

        /**
         * Same as the two-argument form, but the caller supplies the node id.
         */
        private fun Graph<MessageContent>.add(id: String, content: MessageContent, layout: MessageContentsLayout) = layout.add(this, id,content)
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
            val requestMessage = getLastActiveRequestMessage()
            requestMessage?.turnId = turnId

            lastActiveResponseMessage?.turnId = turnId

            if (currentTurnId != turnId) {
                currentTurnId = turnId
                currentParentTurnId = parentTurnId
                hasAnnouncedGenerating = false

                // A top-level turn returns here, so captureTurnStartFileState runs only for turns
                // that have a parent.
                if (parentTurnId == null) {
                    currentSubTurn = null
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
            // Each item's turnOriginalContent is replaced with a one-entry map for this turn,
            // dropping entries from earlier turns. A failure on one file is logged, and the loop
            // moves on to the remaining files.
            for (workingSetItem in session.workingSet) {
                try {
                    val currentContent = FileUtil.getOriginalContent(workingSetItem.file)
                    workingSetItem.turnOriginalContent = mapOf(turnId to currentContent)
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

    }

}

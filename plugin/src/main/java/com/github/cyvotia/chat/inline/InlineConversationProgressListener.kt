/*
 * Turns progress events from an agent conversation into updates on the newest response message of
 * an inline chat and its UI, through callbacks supplied by the owner. Content events (steps,
 * markdown, references) are merged into that message only for the top-level turn, and each such
 * event ends with a redraw. Terminal events set the message status and unlock the session.
 * Completion also builds a diff view from the documents that onUpdatedDocuments stored earlier.
 * Screen reader announcements mark the start of generation once per turn and the end of a
 * response.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageStatus
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.tryMerge
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.message.codeblock.diff.CodeBlockDiffComponentFactory
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.insertCodeBlock
import com.github.cyvotia.util.CopilotScreenReaderUtil
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.Editor

class InlineConversationProgressListener(
    private val session: CopilotAgentSession,
    private val editor: Editor,
    private val getLastResponseMessage: () -> CopilotAgentMessage?,
    private val getLastResponseComponent: () -> CopilotAgentMessageComponent?,
    private val addOrUpdateContent: (MessageContent, (MessageContent) -> Boolean) -> Unit,
    private val redrawUI: () -> Unit,
    private val unlockSession: () -> Unit,
    private val cancelReplies: () -> Unit,
) : CopilotAgentConversationProgressListener {

    /**
     * Guards the once-per-turn generating announcement; onTurnIdReply resets it when a different
     * turn id arrives.
     */
    private var hasAnnouncedGenerating = false
    private var currentTurnId: String? = null

    override fun onConversationIdReply(conversationId: String) {
        session.conversationId = conversationId
    }

    override fun onTurnIdReply(turnId: String, parentTurnId: String?) {
        // Without a response message there is nothing to tag, and the turn tracking below is
        // skipped as well.
        val lastMessage = getLastResponseMessage() ?: return

        lastMessage.turnId = turnId

        // Reset hasAnnouncedGenerating if this is a new turn
        if (currentTurnId != turnId) {
            currentTurnId = turnId
            hasAnnouncedGenerating = false
        }
    }

    override fun onModelInformationReply(
        modelName: String?,
        modelProviderName: String?,
        modelBillingMultiplier: String?
    ) {
        val modelInformation = ModelInformation(modelName, modelProviderName, modelBillingMultiplier)

        getLastResponseMessage()?.modelInformation = modelInformation
        getLastResponseComponent()?.updateModelInformation(modelInformation)
    }

    override fun onSteps(steps: List<Step>, parentTurnId: String?) {
        // Steps from a nested turn (non-null parent) are not stored, but the UI is still redrawn;
        // the lambda reports whether an existing Steps entry absorbed the new steps through
        // tryMerge.
        if (parentTurnId == null) {
            addOrUpdateContent(MessageContent.Steps(steps, false)) {
                it is MessageContent.Steps && it.tryMerge(steps)
            }
        }

        redrawUI()
    }

    override fun onConfirmationRequest(confirmationRequest: ConfirmationRequest) {
        val lastMessage = getLastResponseMessage()

        // A null last message drops the request, yet the redraw still runs.
        lastMessage?.confirmationRequest = confirmationRequest
        redrawUI()
    }

    override fun onNotifications(notifications: List<ChatNotification>) {
        getLastResponseMessage()?.notifications?.addAll(notifications)
        redrawUI()
    }

    override fun onReply(reply: String, annotations: List<ChatAnnotation>, parentTurnId: String?) {
        // Only the first reply of a turn announces; later streamed chunks of that turn skip it
        // until onTurnIdReply sees a new id.
        if (!hasAnnouncedGenerating) {
            runInEdt {
                CopilotScreenReaderUtil.announce(CopilotBundle.get("copilot.screenReader.generating.text"), false)
            }

            hasAnnouncedGenerating = true
        }

        if (parentTurnId == null) {
            addOrUpdateContent(MessageContent.Markdown(reply, annotations)) {
                // Try to merge with previous markdown content first
                it is MessageContent.Markdown && it.tryMerge(reply, annotations)
            }
        }

        redrawUI()
    }

    override fun onUpdatedDocuments(updatedDocuments: List<UpdatedDocument>) {
        // Only stored here; onCompleted builds the diff view from it once the response finishes.
        val lastMessage = getLastResponseMessage() ?: return

        lastMessage.fullDiff = DocumentDiff(updatedDocuments, editor)
    }

    override fun onReferences(references: List<ChatReference>, parentTurnId: String?) {
        if (parentTurnId == null) {
            addOrUpdateContent(MessageContent.References(references)) {
                it is MessageContent.References && it.tryMerge(references)
            }
        }

        redrawUI()
    }

    override fun onEditAgentRound(editAgentRound: AgentRound, parentTurnId: String?) {
        // Not used in inline chat
    }

    override fun onFilter(message: String) {
        // A filtered response is terminal: the status is set, then the session lock is released
        // before the redraw.
        getLastResponseMessage()?.status = CopilotAgentMessageStatus.FILTERED

        unlockSession()
        redrawUI()
    }

    override fun onError(message: String, code: Int?, reason: String?, modelName: String?, modelProviderName: String?) {
        // The error details passed in are not used here; only the status changes before unlocking.
        getLastResponseMessage()?.status = CopilotAgentMessageStatus.ERROR

        unlockSession()
        redrawUI()
    }

    override fun onCompleted() {
        // Unlocked before the EDT block, so the lock is released even while the announcement and
        // diff setup are still queued.
        unlockSession()

        runInEdt {
            CopilotScreenReaderUtil.announce(CopilotBundle.get("copilot.screenReader.response.ready.text"), false)

            val lastMessage = getLastResponseMessage()
            val lastMessageFullDiff = lastMessage?.fullDiff

            // Check if we have a full updated document
            if (lastMessage != null && lastMessageFullDiff != null && lastMessageFullDiff.updatedDocuments.isNotEmpty()) {
                val processService = CopilotAgentProcessService.getInstance()
                // The insert callback forwards apply commands to the agent process service, while
                // the session source and turn id tie the diff to this response.
                val diffComponent = CodeBlockDiffComponentFactory.createDiffComponent(
                    { command -> processService.insertCodeBlock(command) },
                    session.source.rpcValue,
                    lastMessage.turnId,
                    editor,
                    lastMessageFullDiff.updatedDocuments
                )

                getLastResponseComponent()?.initializeDiff(diffComponent)
            }
            // The finished answer's actions read its contents again (copy shows once there is text).
            getLastResponseComponent()?.updateToolbarActions()
        }
    }

    override fun onCancel() {
        // Runs cancelReplies first, then marks the message CANCELLED, unlocks and redraws,
        // following the same order as the other terminal paths.
        cancelReplies()
        getLastResponseMessage()?.status = CopilotAgentMessageStatus.CANCELLED

        unlockSession()
        redrawUI()
    }

    override fun onSuggestedTitle(title: String) {
        // Not used for inline chat
    }
}

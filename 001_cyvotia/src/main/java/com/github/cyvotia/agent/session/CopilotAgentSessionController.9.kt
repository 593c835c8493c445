/*
 * Drives a Copilot agent session's UI as conversation progress arrives. When a turn completes, it
 * re-enables input, collapses step lists and copies pending working-set edits into the request
 * message. It then saves the request and response pair, refreshes the next-suggestion panel and
 * announces the reply to screen readers. The controller keeps the latest request and response
 * messages and their components in mutable fields, and the inner listener reads them. Saving runs
 * on the supplied coroutine scope, while toolbar updates and the announcement are posted to the
 * EDT.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.MessageContent.ActionLinkType
import com.github.cyvotia.agent.message.MessageContent.AgentRound
import com.github.cyvotia.agent.message.MessageContent.Markdown
import com.github.cyvotia.agent.message.MessageContent.MessageBuilder
import com.github.cyvotia.agent.message.MessageContent.Steps
import com.github.cyvotia.agent.message.MessageContent.SubTurn
import com.github.cyvotia.agent.message.MessageContent.WorkingSet
import com.github.cyvotia.agent.message.WorkingSetData
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.hide
import com.github.cyvotia.agent.session.component.CopilotAgentSessionComponent
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.session.persistence.toPersistedAgentTurns
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.util.CopilotScreenReaderUtil
import com.intellij.openapi.application.runInEdt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Controls a Copilot agent session.
 */
class CopilotAgentSessionController(
    session: CopilotAgentSession,
    private val coroutineScope: CoroutineScope,
    private val chatModeService: ChatModeService,
    val component: CopilotAgentSessionComponent
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(
    session = session
), SessionEventListener, RestoreToCheckpointListener, DeleteMessageListener, RedoLastRequestListener,
    ChatModeChangeListener, ContinuationListener {

    /**
     * Latest request and response messages and their components. The listener's callbacks read
     * these and return early wherever the one they need is null.
     */
    private var lastActiveResponseMessage: CopilotAgentMessage? = null
    private var lastActiveRequestMessage: CopilotAgentMessage? = null
    private var lastActiveRequestComponent: CopilotAgentMessageComponent? = null
    private var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    inner class ConversationProgressListener : CopilotAgentConversationProgressListener {

        override fun onCompleted() {
            this@CopilotAgentSessionController.component.allowSubmit()
            completeLoadingIndicator()
            // Input and the loading indicator are reset before these early returns, so the UI
            // unlocks even when no request, response or turn id is present.
            val request = getLastActiveRequestMessage() ?: return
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
                        val d = it.turnOriginalContent[turnId] ?: it.originalContent
                        when (val s = it.state) {
                            is WorkingSetItemState.PendingChanges -> {
                                s.content
                            }

                            WorkingSetItemState.NoChange -> null
                        }?.let { data ->
                            WorkingSetData(it.file, d, data)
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
                    getLastActiveRequestMessage()?.let { session.messages.remove(it) } // Force rebuild of UI component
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
                    add(response.contents)
                }

                while (contentsQueue.isNotEmpty()) {
                    val currentContents = contentsQueue.removeFirst()

                    currentContents
                        .filterIsInstance<Markdown>()
                        .forEach { readableTexts += it.data.text }

                    currentContents
                        .filterIsInstance<AgentRound>()
                        .mapNotNull { it.agentRound.reply?.takeIf(String::isNotBlank) }
                        .forEach { readableTexts += it }

                    currentContents
                        .filterIsInstance<SubTurn>()
                        .forEach { subTurn ->
                            if (visitedSubTurns.add(subTurn)) {
                                contentsQueue.add(subTurn.contents)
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
                CopilotScreenReaderUtil.announce(announcement, interrupt = false)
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
            getLastActiveRequestMessage()?.editor?.let {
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
}

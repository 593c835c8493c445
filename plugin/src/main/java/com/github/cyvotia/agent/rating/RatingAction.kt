/*
 * Provides a toolbar toggle that rates one agent chat message; each subclass fixes the rating
 * value and its pair of icons. isSelected reads the message from the action's data context and
 * compares its stored rating. update uses that result to swap the icon. Toggling calls
 * updateRating with either the subclass rating or UNRATED. updateRating sends a
 * ConversationRatingCommand to the agent process service, then writes the rating onto the message
 * and publishes it on RatingEventListener.TOPIC. Because the class is sealed, its subclasses must
 * be declared in this package and module, such as HelpfulAction and UnhelpfulAction.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rateConversationMessage
import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.diagnostic.Logger
import javax.swing.Icon

sealed class RatingAction(
    text: String,
    description: String,
    private val icon: Icon,
    private val selectedIcon: Icon,
    private val rating: ChatMessageRating,
) : ToggleAction(text, description, icon) {
    private val agentService by lazy { CopilotAgentProcessService.getInstance() }

    /**
     * update and isSelected are requested on the UI thread, where they read the data context and
     * set the presentation icon.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        super.update(e)
        val selected = isSelected(e)
        // The icon is recomputed on every update, so it follows the message's stored rating even
        // after a sibling rating button changes it.
        e.presentation.icon = if (selected) selectedIcon else icon
    }

    /**
     * Turning the toggle off sends UNRATED rather than the opposite rating, so un-pressing Helpful
     * clears the rating instead of marking it unhelpful.
     */
    override fun setSelected(
        e: AnActionEvent,
        state: Boolean,
    ) = when (state) {
        true -> updateRating(e)
        false -> updateRating(e, ChatMessageRating.UNRATED)
    }

    /**
     * With no message in the data context, this returns false, so the action shows as unselected.
     */
    override fun isSelected(e: AnActionEvent) =
        e.getData(CopilotAgentDataKeys.MESSAGE)?.let { it.rating == rating } ?: false

    private fun updateRating(
        e: AnActionEvent,
        rating: ChatMessageRating = this.rating,
    ) {
        // Each of these early returns leaves the message unrated and sends no command; a message
        // without a turnId can never be rated.
        val session = e.getData(CopilotAgentDataKeys.SESSION) as? CopilotAgentSession ?: return
        val message = e.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        val turnId = message.turnId ?: return
        val editor =
            getCurrentEditor(e.dataContext) {
                e.project?.getCurrentEditor()
            }
        // When no editor or file URI is found, document stays null and the command is sent without
        // one.
        val file = editor?.getFile()?.getUri()
        val document = file?.let { Document(uri = it) }
        val logger = Logger.getInstance(RatingAction::class.java)
        logger.debug("Rating chat message $turnId as $rating")
        val command =
            ConversationRatingCommand(
                conversationId = session.conversationId,
                turnId = turnId,
                rating = rating.value,
                document = document,
            )
        // The command goes out before the message-bus lookup below. If MESSAGE_BUS is absent, the
        // agent process receives the rating, but the local message keeps its old rating and no
        // listener is told.
        agentService.rateConversationMessage(command)
        val messageBus =
            e.getData(CopilotAgentDataKeys.MESSAGE_BUS) ?: return
        message.rating = rating
        // syncPublisher calls each subscriber on the current thread before publishing returns.
        val publisher = messageBus.syncPublisher(RatingEventListener.TOPIC)
        publisher.onRating(message, rating)
    }
}

/*
 * Builds the helpful/unhelpful rating controls for a chat message as a panel wrapping a mutually
 * exclusive toggle group. Clearing both toggles resets the rating to UNRATED and sends the message
 * to the conversation service. The initial selection comes from the stored rating.
 */
@file:JvmName("CopilotMessageComponentKt")

package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.panels.MutuallyExclusiveToggleActionButtonGroup
import com.github.cyvotia.chat.rating.HelpfulAction
import com.github.cyvotia.chat.rating.UnhelpfulAction
import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction

import java.awt.FlowLayout

import javax.swing.JPanel

fun ratingPanel(chatMessage: ChatMessage, conversationService: ConversationService): JPanel {
    // FlowLayout alignment 0 is FlowLayout.LEFT, and the zero gaps place the buttons flush against
    // each other.
    val ratingPanel = JPanel(FlowLayout(0, 0, 0))
    val helpfulAction = HelpfulAction(chatMessage, conversationService)
    val unhelpfulAction = UnhelpfulAction(chatMessage, conversationService)
    // The toggle group allows at most one of these two actions to be selected at a time.
    val actions = mutableListOf<MutuallyExclusiveToggleAction>(helpfulAction, unhelpfulAction)
    ratingPanel.add(
        MutuallyExclusiveToggleActionButtonGroup(
            actions,
            onNoSelection = {
                chatMessage.rating = ChatMessageRating.UNRATED
                conversationService.rateChatMessage(chatMessage)
            },
            // The initial selection mirrors the stored rating; any other rating starts with
            // nothing selected.
            selected = when (chatMessage.rating) {
                ChatMessageRating.HELPFUL -> helpfulAction
                ChatMessageRating.UNHELPFUL -> unhelpfulAction
                else -> null
            },
        ),
    )
    return ratingPanel
}

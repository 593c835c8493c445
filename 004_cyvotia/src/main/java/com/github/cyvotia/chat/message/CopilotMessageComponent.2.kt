package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.panels.MutuallyExclusiveToggleActionButtonGroup
import com.github.cyvotia.chat.rating.HelpfulAction
import com.github.cyvotia.chat.rating.UnhelpfulAction

import java.awt.FlowLayout

import javax.swing.JPanel

/**
 * Builds a left-aligned, gap-free panel of helpful/unhelpful toggles, of which at most one is
 * selected at a time.
 */
fun ratingPanel(chatMessage: ChatMessage, conversationService: ConversationService): JPanel {
    val rating = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    val helpfulAction = HelpfulAction(chatMessage, conversationService)
    val unhelpfulAction = UnhelpfulAction(chatMessage, conversationService)
    val actions = listOf(helpfulAction, unhelpfulAction)
    // Clearing the selection resets the message to UNRATED and reports it. The initial selection
    // mirrors the stored rating; any other rating starts with nothing selected.
    val buttonGroup = MutuallyExclusiveToggleActionButtonGroup(
        actions,
        onClear = {
            chatMessage.setRating(ChatMessageRating.UNRATED)
            conversationService.rateChatMessage(chatMessage)
        },
        selected = when (chatMessage.getRating()) {
            ChatMessageRating.HELPFUL -> helpfulAction
            ChatMessageRating.UNHELPFUL -> unhelpfulAction
            else -> null
        }
    )
    rating.add(buttonGroup)
    return rating
}

/*
 * Marks a chat message as unhelpful: when selected, it sets the UNHELPFUL rating on the message,
 * then asks the conversation service to rate it.
 */
package com.github.cyvotia.chat.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction

class UnhelpfulAction(
        private val chatMessage: ChatMessage,
        private val conversationService: ConversationService)
    : MutuallyExclusiveToggleAction(
        text = CopilotBundle.get("copilot.chat.message.unhelpful"),
        description = CopilotBundle.get("copilot.chat.message.unhelpful.description"),
        icon = CopilotIcons.Dislike) {

    override fun onSelected() {
        log.debug("Rating chat message ${chatMessage.turnId} as unhelpful}")
        // Assigning the rating first means rateChatMessage sees the message already marked
        // UNHELPFUL rather than its earlier rating.
        chatMessage.rating = ChatMessageRating.UNHELPFUL
        conversationService.rateChatMessage(chatMessage)
    }
}

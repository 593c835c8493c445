/*
 * Marks a chat message as helpful: when selected, it writes the HELPFUL rating onto the message
 * and passes the updated message to the conversation service.
 */
package com.github.cyvotia.chat.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction

class HelpfulAction(
        private val chatMessage: ChatMessage,
        val conversationService: ConversationService)
    : MutuallyExclusiveToggleAction(
        text = CopilotBundle.get("copilot.chat.message.helpful"),
        description = CopilotBundle.get("copilot.chat.message.helpful.description"),
        icon = CopilotIcons.Like) {

    override fun onSelected() {
        log.debug("Rating chat message ${chatMessage.turnId} as helpful}")
        // The rating is set on the message before rateChatMessage is called, so the service
        // receives the message already carrying HELPFUL.
        chatMessage.rating = ChatMessageRating.HELPFUL
        conversationService.rateChatMessage(chatMessage)
    }
}

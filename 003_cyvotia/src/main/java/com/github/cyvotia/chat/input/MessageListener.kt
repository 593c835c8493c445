package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession

/**
 * Receives a user chat message for a session, along with an optional follow-up, confirmation
 * response, ignored skills list and model, all defaulting to null.
 */
interface MessageListener {
    fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp? = null,
        confirmation: ConfirmationResponse? = null,
        ignoredSkills: List<String>? = null,
        model: String? = null
    )
}

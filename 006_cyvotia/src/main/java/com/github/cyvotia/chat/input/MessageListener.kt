/*
 * Callback contract for a submitted chat message: it receives the text and its session, plus an
 * optional follow-up, confirmation, list of skills to ignore and model, any of which may be null.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.model.ModelId

interface MessageListener {
    fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        confirmation: ConfirmationResponse?,
        ignoredSkills: List<String>?,
        model: ModelId?
    )
}

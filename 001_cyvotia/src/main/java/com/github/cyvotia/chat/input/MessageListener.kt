/*
 * Callback contract for a message a user sends in a chat session; the follow-up, confirmation
 * response and ignored skills are optional and default to null.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession

interface MessageListener {
  fun onUserMessage(
    content: String,
    chatSession: ChatSession,
    followUp: ChatFollowUp? = null,
    confirmation: ConfirmationResponse? = null,
    ignoredSkills: List<String>? = null,
  )
}

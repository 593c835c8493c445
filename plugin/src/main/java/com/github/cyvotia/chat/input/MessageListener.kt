package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession

/**
 * Interface for listening to messages sent by the user.
 * This interface defines a callback method that is invoked when a user message is received.
 */
fun interface MessageListener {

    /**
     * Callback method that is invoked when a user message is received.
     *
     * This method allows the caller to handle the message content, along with the associated
     * `ChatSession` and an optional `ChatFollowUp`.
     *
     * @param content the message content sent by the user.
     * @param chatSession the session context in which the message is sent.
     * @param followUp an optional follow-up related to the message, may be null.
     */
    fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
    )
}

package com.github.cyvotia.agent.rating

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.Topic
import com.github.cyvotia.chat.message.ChatMessageRating

/**
 * Told when the user rates a message of the conversation.
 */
interface RatingEventListener {
    fun onRating(message: Message, rating: ChatMessageRating)

    companion object {
        @JvmField
        val TOPIC = Topic(RatingEventListener::class.java)
    }
}

package com.github.cyvotia.agent.message.actions

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.Topic

/**
 * Told when the user deletes a message of the conversation.
 */
interface DeleteMessageListener {
    fun delete(message: Message)

    companion object {
        @JvmField
        val TOPIC = Topic(DeleteMessageListener::class.java)
    }
}

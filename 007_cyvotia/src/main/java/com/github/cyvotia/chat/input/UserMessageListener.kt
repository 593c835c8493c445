/*
 * Message-bus contract for user chat messages. The companion registers its topic under
 * copilot.chat.message, and the input panel publishes to it.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.platform.utils.TopicRegistrar

interface UserMessageListener {
    fun onUserMessage(chatMessage: ChatMessage)

    companion object : TopicRegistrar<UserMessageListener>("copilot.chat.message", UserMessageListener::class.java)
}

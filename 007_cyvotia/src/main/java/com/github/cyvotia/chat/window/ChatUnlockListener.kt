/*
 * Defines a message-bus topic for chat-unlock events; register subscribes implementers
 * application-wide.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.platform.utils.TopicRegistrar

interface ChatUnlockListener {

    companion object : TopicRegistrar<ChatUnlockListener>(
        "copilot.chat.unlock",
        ChatUnlockListener::class.java,
    )

    fun onChatUnlock()
}

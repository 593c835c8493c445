/*
 * Defines a message-bus topic for chat-lock events; register subscribes implementers
 * application-wide.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.platform.utils.TopicRegistrar

interface ChatLockListener {

    companion object : TopicRegistrar<ChatLockListener>(
        "copilot.chat.lock",
        ChatLockListener::class.java,
    )

    fun onChatLock()
}

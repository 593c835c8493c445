/*
 * Sends a chat message and streams the reply text back in pieces.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.message.ChatMessage

interface ConversationService {
    suspend fun onReply(message: ChatMessage, onReply: (String) -> Unit)
}

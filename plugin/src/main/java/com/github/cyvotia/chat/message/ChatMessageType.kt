/*
 * Kinds of chat entry. The input panel creates QUERY messages.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageType {
    QUERY,
    RESPONSE,
    WELCOME
}

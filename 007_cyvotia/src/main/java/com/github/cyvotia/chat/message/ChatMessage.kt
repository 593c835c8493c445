/*
 * Chat entry in which only content can change. The defaults stamp the creation time, an empty
 * SUCCESS result and no reaction.
 */
package com.github.cyvotia.chat.message

import java.time.Instant

data class ChatMessage(
    val user: ChatUser,
    val type: ChatMessageType,
    var content: String = "",
    val timestamp: Instant = Instant.now(),
    val result: ChatResult = ChatResult(ChatResultType.SUCCESS, "", ""),
    val reaction: ChatMessageReaction = ChatMessageReaction.NONE
)

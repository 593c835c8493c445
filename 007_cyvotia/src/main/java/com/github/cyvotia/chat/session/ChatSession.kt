/*
 * Holds one chat conversation: a random UUID string id, optional untyped metadata and an ordered,
 * mutable message list.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.welcomeChatMessage

import java.util.UUID

/**
 * By default, each new session's list starts with welcomeChatMessage. Because copy() is shallow, a
 * copy shares the same list object.
 */
data class ChatSession(
  val id: String = UUID.randomUUID().toString(),
  val metadata: Any? = null,
  val messages: MutableList<ChatMessage> = mutableListOf(welcomeChatMessage),
)

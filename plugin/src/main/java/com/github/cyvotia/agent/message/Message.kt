package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.message.ChatMessageRating

/** A message of an agent chat session as its actions see it (copy, rate). */
interface Message {
    val contents: Graph<MessageContent>
    val turnId: String?
    val chatMode: String?
    var rating: ChatMessageRating
}

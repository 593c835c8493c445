package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation

/** The markdown text of a message part and the annotations of its code. */
data class MarkdownData(
    val text: String,
    val annotations: List<ChatAnnotation> = listOf(),
)

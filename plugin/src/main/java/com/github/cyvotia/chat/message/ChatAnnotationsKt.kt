package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation

/**
 * The annotations whose span reaches into the text from [start] (inclusive) to [end] (exclusive).
 */
fun List<ChatAnnotation>.overlappingAnnotations(start: Int, end: Int): List<ChatAnnotation> =
    filter { it.startOffset < end && it.stopOffset >= start }

package com.github.cyvotia.chat.message

/**
 * The span of a chat annotation in the message text; annotations with the same span are grouped.
 */
data class AnnotationOffset(val start: Int, val end: Int)

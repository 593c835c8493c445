/*
 * Collects markdown partials and chat annotations into two public, growing lists that callers fill
 * through the add methods and read directly, without pairing any annotation to a partial.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial

/**
 * Markdown partials together with the annotations that end inside them.
 */
class PartialOffsetsWithAnnotations {
    val partials = mutableListOf<MarkdownPartial>()
    val annotations = mutableListOf<ChatAnnotation>()

    fun addPartial(partial: MarkdownPartial) {
        partials.add(partial)
    }

    fun addAnnotations(newAnnotations: List<ChatAnnotation>?) {
        // A null list adds nothing and leaves the collected annotations unchanged.
        newAnnotations?.let { annotations.addAll(it) }
    }
}

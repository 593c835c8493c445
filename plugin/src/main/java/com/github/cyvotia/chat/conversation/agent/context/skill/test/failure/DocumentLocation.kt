/*
 * Marks a span in a document by its start and end positions.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

data class DocumentLocation(
    val startPosition: DocumentPosition,
    val endPosition: DocumentPosition,
)

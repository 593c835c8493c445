/*
 * Identifies a point in a document by line and character offset.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

data class DocumentPosition(
    val line: Int,
    val character: Int,
)

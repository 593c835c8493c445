/*
 * A line and character point; both default to zero.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocumentPosition(
    val line: Int = 0,
    val character: Int = 0
)

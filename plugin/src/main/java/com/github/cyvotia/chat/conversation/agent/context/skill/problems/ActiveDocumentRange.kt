/*
 * A span given by start and end positions; each defaults to line zero, character zero.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocumentRange(
    val start: ActiveDocumentPosition = ActiveDocumentPosition(),
    val end: ActiveDocumentPosition = ActiveDocumentPosition()
)

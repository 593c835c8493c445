/*
 * Pairs a problem description with its range, which defaults to all-zero positions.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocumentProblem(
    val description: String,
    val range: ActiveDocumentRange = ActiveDocumentRange()
)

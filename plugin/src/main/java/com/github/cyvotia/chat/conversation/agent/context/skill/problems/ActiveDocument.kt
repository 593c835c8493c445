/*
 * Holds a document URI with its problems, an empty list by default.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocument(
    val fileUri: String,
    val problems: List<ActiveDocumentProblem> = listOf()
)

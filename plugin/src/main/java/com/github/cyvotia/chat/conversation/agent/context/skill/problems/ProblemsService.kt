package com.github.cyvotia.chat.conversation.agent.context.skill.problems

/**
 * The active editor's document and its error problems.
 */
interface ProblemsService {
    val activeDocument: ActiveDocument?
}

/*
 * Turns the problems service's active document into the agent's response: the file URI plus each
 * problem's description and range. Positions are copied one by one into the RPC Position and Range
 * types.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.github.cyvotia.chat.conversation.agent.rpc.Range

/**
 * Skill that reports the problems (errors and warnings) highlighted in the file of the current editor.
 */
class ProblemsInActiveDocumentSkill(
    private val problemsService: ProblemsService = ProblemsService()
) : ConversationSkill {
    companion object {
        const val ID = "problems-in-active-document"
    }

    override val id: String = ID

    override fun resolveSkill(): ProblemsInActiveDocumentResponse? {
        // No active document gives no answer, while a document without problems still gives a
        // response with an empty list.
        val document = problemsService.activeDocument ?: return null
        return ProblemsInActiveDocumentResponse(document.fileUri, document.problems.map { it.toProblem() })
    }

    private fun ActiveDocumentProblem.toProblem(): Problem =
        Problem(description, Range(range.start.toPosition(), range.end.toPosition()))

    private fun ActiveDocumentPosition.toPosition(): Position = Position(line, character)
}

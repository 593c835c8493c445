/*
 * Builds the problems service as an anonymous object that reports the focused editor's file URI
 * together with its problems, each offset range turned into line and column positions. The
 * activeDocument getter reads the current editor, then its file, then its problems, and returns
 * null as soon as any of them is missing. Each offset conversion runs through runOnEdtAndWait.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.problems
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.editor.Editor

fun ProblemsService(): ProblemsService = object: ProblemsService {
        override val activeDocument: ActiveDocument?
            get() {
                val editor = project.currentEditor ?: return null
                val openFile = editor.file ?: return null

                // An open file with no problems also yields null here, not an ActiveDocument with
                // an empty list.
                val problems = getActiveDocumentProblems(editor) ?: return null

                return ActiveDocument(openFile.uri, problems)
            }

        private fun getActiveDocumentProblems(editor: Editor): List<ActiveDocumentProblem>? =
            if (editor.problems.isEmpty()) null
            else editor.problems.map {
                // This return leaves getActiveDocumentProblems itself, so one offset that cannot
                // be converted drops the whole problem list.
                val start = offsetToActiveDocumentPosition(editor, it.startOffset) ?: return null
                val end = offsetToActiveDocumentPosition(editor, it.endOffset) ?: return null
                ActiveDocumentProblem(
                    it.description.orEmpty(),
                    ActiveDocumentRange(
                        start,
                        end
                    )
                )
            }

        private fun offsetToActiveDocumentPosition(editor: Editor, offset: Int): ActiveDocumentPosition? =
            runOnEdtAndWait {
                // Logical positions count lines and columns from zero.
                val location = editor.offsetToLogicalPosition(offset)
                ActiveDocumentPosition(location.line, location.column)
            }
    }

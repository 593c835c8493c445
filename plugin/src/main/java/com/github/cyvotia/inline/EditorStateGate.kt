/*
 * Allows completion only when the editor has exactly one caret and no selection.
 */
package com.github.cyvotia.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Computable
import com.intellij.util.application

internal object EditorStateGate : CopilotInlineCompletionGate.RequestTypeAgnostic {
    override fun isEnabled(editor: Editor): Boolean =
        application.runReadAction(
            Computable {
                // Runs inside a read action so that caret and selection come from one consistent
                // state. Two carets, or a caret with any selected text, fail the check.
                editor.caretModel.caretCount == 1
                        && !editor.selectionModel.hasSelection()
            }
        )

    override fun isEnabled(request: InlineCompletionRequest): Boolean =
        isEnabled(request.editor)
}

/*
 * Defines the Cycling event that the cycling handlers send to the inline completion handler. It
 * carries the rotation function, and it turns itself into a request at the caret. The request
 * keeps a reference to the event, so later code can tell that the request is Forced.
 */
package com.github.cyvotia.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

/**
 * InlineCompletionEvent sub-classes for Copilot.
 */
sealed interface CopilotInlineCompletionEvent : InlineCompletionEvent {

    class Cycling(
        val editor: Editor,
        val rotateFunction: (List<InlineCompletionVariant>) -> List<InlineCompletionVariant>,
    ) : InlineCompletionEvent {

        override fun toRequest(): InlineCompletionRequest? {
            // Returns null, so no request is made, when the editor has no project or its document
            // has no PSI file.
            val project = editor.project ?: return null
            val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null

            // Start and end are both the caret offset, so the request covers an empty range. For
            // example, with the caret at 42 the range is 42..42.
            return InlineCompletionRequest(
                file = file,
                editor = editor,
                document = editor.document,
                startOffset = editor.caretModel.offset,
                endOffset = editor.caretModel.offset,
                event = this,
            )
        }
    }
}

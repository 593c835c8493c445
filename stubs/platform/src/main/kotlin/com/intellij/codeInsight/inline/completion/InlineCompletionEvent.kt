// Stand-in for the IntelliJ Platform's InlineCompletionEvent: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

/** Something that may start, update or end an inline completion session in an editor. */
interface InlineCompletionEvent {
    /** The request for providers, or null when none can be made (no project, no PSI file). */
    fun toRequest(): InlineCompletionRequest?

    /** An explicit call (CallInlineCompletionAction). */
    class DirectCall @JvmOverloads constructor(val editor: Editor, val caret: Caret? = null, val context: DataContext? = null) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = requestAtCaret(editor, this)
    }

    /** A manual call (the same as a direct call here). */
    class ManualCall @JvmOverloads constructor(val editor: Editor, val context: DataContext? = null) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = requestAtCaret(editor, this)
    }

    /** Text typed into the editor's document. */
    class DocumentChange(val typing: TypingEvent, val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = requestAtCaret(editor, this, typing.range.endOffset)
    }

    /** A change of the code completion popup (the host has none; kept for providers that react to it). */
    class LookupChange(val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = requestAtCaret(editor, this)
    }

    /** Insert the next word of the shown suggestion. */
    class InsertNextWord(val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = null
    }

    /** Insert the next line of the shown suggestion. */
    class InsertNextLine(val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = null
    }

    companion object {
        /** A request at the caret (or [offset]) of [editor] for [event]. */
        @JvmStatic
        fun requestAtCaret(editor: Editor, event: InlineCompletionEvent, offset: Int = editor.caretModel.offset): InlineCompletionRequest? {
            val project = editor.project ?: return null
            if (editor.isDisposed) return null
            val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
            val o = offset.coerceIn(0, editor.document.textLength)
            return InlineCompletionRequest(file, editor, editor.document, o, o, event)
        }
    }
}

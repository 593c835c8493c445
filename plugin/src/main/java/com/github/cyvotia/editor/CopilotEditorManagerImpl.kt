/*
 * CopilotEditorManager over the editor's inline completion session: a request is a direct call of
 * the editor's inline completion handler, the shown suggestion is the session's inlays, applying
 * inserts it (whole, next word or next line) and disposing hides the session.
 */
package com.github.cyvotia.editor

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

/**
 * Holds no state of its own. Every call looks up the editor's inline completion handler or session
 * afresh, and a missing handler or session makes the call do nothing, count zero or return false.
 */
class CopilotEditorManagerImpl : CopilotEditorManager {
    /**
     * editorModified checks this before it moves the caret, so an editor without a project or
     * handler is left untouched.
     */
    override fun isAvailable(editor: Editor): Boolean =
        editor.project != null && !editor.isDisposed && InlineCompletion.getHandlerOrNull(editor) != null

    override fun editorModified(editor: Editor, requestType: CompletionRequestType) =
        editorModified(editor, editor.caretModel.offset, requestType)

    override fun editorModified(editor: Editor, offset: Int, requestType: CompletionRequestType) {
        if (!isAvailable(editor)) return
        // The direct-call event uses the current caret, so the caret is moved to offset first for
        // the request to happen there. The request type is not passed on, so automatic, manual and
        // forced requests become the same direct call.
        if (editor.caretModel.offset != offset) editor.caretModel.moveToOffset(offset)
        InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret))
    }

    override fun countCompletionInlays(
        editor: Editor,
        offsetRange: TextRange,
        inlineInlays: Boolean,
        afterLineEndInlays: Boolean,
        blockInlays: Boolean,
        matchInLeadingWhitespace: Boolean,
    ): Long {
        // Without an active session nothing is counted, even when inlays lie in the range.
        val session = InlineCompletionSession.getOrNull(editor) ?: return 0
        if (!session.isActive) return 0
        var start = offsetRange.startOffset
        if (!matchInLeadingWhitespace) {
            // the range's leading whitespace does not count as the place of a suggestion
            val text = editor.document.charsSequence
            // Example: with "\t  x" at offsets 10 to 13 and a range from 10 to 20, start moves
            // past the tab and the two spaces to 13. Only spaces and tabs are skipped, and start
            // never passes the range end or the text length.
            while (start < offsetRange.endOffset && start < text.length && (text[start] == ' ' || text[start] == '\t')) start++
        }
        val end = offsetRange.endOffset
        val model = editor.inlayModel
        var count = 0L
        // Each enabled kind adds the inlays in start..end to the total whatever their renderer,
        // and with all three flags false the result is 0.
        if (inlineInlays) count += model.getInlineElementsInRange(start, end).size
        if (afterLineEndInlays) count += model.getAfterLineEndElementsInRange(start, end).size
        if (blockInlays) count += model.getBlockElementsInRange(start, end).size
        return count
    }

    override fun applyCompletion(editor: Editor, applyStrategy: CopilotApplyInlayStrategy?): Boolean {
        val handler = InlineCompletion.getHandlerOrNull(editor) ?: return false
        if (InlineCompletionSession.getOrNull(editor)?.isActive != true) return false
        // A null strategy means WHOLE. Only WHOLE returns the handler's own insert result; next
        // word and next line send an event and return true whenever the session is active.
        when (applyStrategy ?: CopilotApplyInlayStrategy.WHOLE) {
            CopilotApplyInlayStrategy.WHOLE -> return handler.insert()
            CopilotApplyInlayStrategy.NEXT_WORD -> handler.invokeEvent(InlineCompletionEvent.InsertNextWord(editor))
            CopilotApplyInlayStrategy.NEXT_LINE -> handler.invokeEvent(InlineCompletionEvent.InsertNextLine(editor))
        }
        return true
    }

    override fun disposeInlays(editor: Editor, disposeContext: InlayDisposeContext) {
        // IdeCompletion, SettingsChange and Cycling map to OTHER. A selection change counts as a
        // caret change, and typing as suggested counts as typing.
        val finishType = when (disposeContext) {
            InlayDisposeContext.UserAction -> InlineCompletionEventType.FinishType.ESCAPE_PRESSED
            InlayDisposeContext.CaretChange, InlayDisposeContext.SelectionChange -> InlineCompletionEventType.FinishType.CARET_CHANGED
            InlayDisposeContext.Typing, InlayDisposeContext.TypingAsSuggested -> InlineCompletionEventType.FinishType.TYPED
            InlayDisposeContext.Applied -> InlineCompletionEventType.FinishType.SELECTED
            else -> InlineCompletionEventType.FinishType.OTHER
        }
        // Without a handler nothing is hidden.
        InlineCompletion.getHandlerOrNull(editor)?.hide(finishType)
    }

    override fun cancelCompletionRequests(editor: Editor) {
        // a running request belongs to the session: hiding it cancels the request too
        InlineCompletion.getHandlerOrNull(editor)?.hide(InlineCompletionEventType.FinishType.OTHER)
    }
}

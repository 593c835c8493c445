/*
 * Intercepts an editor action so that, when the Forced request gate passes, it cycles the inline
 * suggestions on screen instead of running the wrapped handler. Next and Prev differ only in the
 * rotation function they pass in. doExecute sends a Cycling event carrying that function to the
 * editor's inline completion handler, or else falls back to the wrapped handler. isEnabledForCaret
 * applies the same gate, plus a check that an inline completion context exists, so the action is
 * offered only when one of the two paths can run.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.editor.CompletionRequestType
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Custom keybind handler to intercept inline suggestion hotkeys and cycle
 * through the displayed suggestions, falling back to the original handler.
 */
abstract class CopilotInlineCompletionCyclingRequestHandler(
    private val originalHandler: EditorActionHandler,
    private val rotateFunction: (List<InlineCompletionVariant>) -> List<InlineCompletionVariant>,
) : EditorActionHandler() {

    class Next(
        originalHandler: EditorActionHandler,
    ) : CopilotInlineCompletionCyclingRequestHandler(originalHandler, ::rotateNext)

    class Prev(
        originalHandler: EditorActionHandler,
    ) : CopilotInlineCompletionCyclingRequestHandler(originalHandler, ::rotatePrev)

    override fun doExecute(
        editor: Editor,
        caret: Caret?,
        dataContext: DataContext?,
    ) {
        /**
         * The keystroke keeps its normal meaning only when the gate fails and the wrapped handler
         * is enabled; if the gate fails and the wrapped handler is disabled, control still reaches
         * the cycling attempt below.
         */
        if (!CopilotInlineCompletionGate.isEnabled(editor, CompletionRequestType.Forced) &&
            originalHandler.isEnabled(editor, caret, dataContext)
        ) {
            originalHandler.execute(editor, caret, dataContext)
            return
        }

        /**
         * Cycling happens only when tryStartCycling returns true; otherwise the wrapped handler
         * runs if enabled, and if it is not, the keystroke does nothing.
         */
        if (CopilotInlineCompletionState.tryStartCycling(editor)) {
            val cyclingEvent = CopilotInlineCompletionEvent.Cycling(editor, rotateFunction)
            // If the editor has no inline completion handler, the safe call drops the event
            // without any fallback.
            InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(cyclingEvent)
        } else if (originalHandler.isEnabled(editor, caret, dataContext)) {
            originalHandler.execute(editor, caret, dataContext)
        }
    }

    override fun isEnabledForCaret(
        editor: Editor,
        caret: Caret,
        dataContext: DataContext,
    ): Boolean {
        // Enabled when the Forced gate passes and an inline completion context exists for this
        // editor, or whenever the wrapped handler is enabled.
        return (
            CopilotInlineCompletionGate.isEnabled(editor, CompletionRequestType.Forced) &&
                InlineCompletionContext.getOrNull(editor) != null
            ) || originalHandler.isEnabled(editor, caret, dataContext)
    }

    companion object {
        /**
         * Moves the first variant to the end, so [a, b, c] becomes [b, c, a]. Empty and
         * single-item lists come back unchanged.
         */
        private fun rotateNext(variants: List<InlineCompletionVariant>): List<InlineCompletionVariant> {
            if (variants.size <= 1) return variants
            val first = variants.first()
            return variants.drop(1) + first
        }

        /**
         * Moves the last variant to the front, so [a, b, c] becomes [c, a, b], which is the
         * inverse of rotateNext.
         */
        private fun rotatePrev(variants: List<InlineCompletionVariant>): List<InlineCompletionVariant> {
            if (variants.size <= 1) return variants
            val last = variants.last()
            return variants.dropLast(1).let { listOf(last) + it }
        }
    }
}

// Stand-in for the IntelliJ Platform's CallInlineCompletionAction: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/** Asks the providers for a suggestion at the caret now (a DirectCall event). */
class CallInlineCompletionAction : EditorAction(Handler()) {
    override val defaultActionId: String get() = ID

    init { templatePresentation.text = "Call Inline Completion" }

    private class Handler : EditorActionHandler() {
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean =
            InlineCompletion.getHandlerOrNull(editor) != null
        override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = false
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(
                InlineCompletionEvent.DirectCall(editor, caret ?: editor.caretModel.primaryCaret, dataContext))
        }
    }

    companion object {
        const val ID: String = "CallInlineCompletionAction"
    }
}

// Stand-in for the IntelliJ Platform's InsertInlineCompletionWordAction: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/** Inserts the next word of the shown suggestion and keeps the rest (an InsertNextWord event). */
class InsertInlineCompletionWordAction : EditorAction(Handler()) {
    override val defaultActionId: String get() = ID

    init { templatePresentation.text = "Insert Inline Proposal Word" }

    private class Handler : EditorActionHandler() {
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean =
            InlineCompletion.getHandlerOrNull(editor)?.isShowing == true
        override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = false
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(InlineCompletionEvent.InsertNextWord(editor))
        }
    }

    companion object {
        const val ID: String = "InsertInlineCompletionWordAction"
    }
}

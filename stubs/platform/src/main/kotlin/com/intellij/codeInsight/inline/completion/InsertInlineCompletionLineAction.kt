// Stand-in for the IntelliJ Platform's InsertInlineCompletionLineAction: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/** Inserts the next line of the shown suggestion and keeps the rest (an InsertNextLine event). */
class InsertInlineCompletionLineAction : EditorAction(Handler()) {
    override val defaultActionId: String get() = ID

    init { templatePresentation.text = "Insert Inline Proposal Line" }

    private class Handler : EditorActionHandler() {
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean =
            InlineCompletion.getHandlerOrNull(editor)?.isShowing == true
        override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = false
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(InlineCompletionEvent.InsertNextLine(editor))
        }
    }

    companion object {
        const val ID: String = "InsertInlineCompletionLineAction"
    }
}

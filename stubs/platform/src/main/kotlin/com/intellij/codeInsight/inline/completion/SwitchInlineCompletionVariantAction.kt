// Stand-in for the IntelliJ Platform's SwitchInlineCompletionVariantAction: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/** Shows the next / previous variant of the shown suggestion (action ids [Next.ID], [Prev.ID]). */
abstract class SwitchInlineCompletionVariantAction protected constructor(private val id: String, delta: Int) : EditorAction(Handler(delta)) {
    override val defaultActionId: String get() = id

    private class Handler(private val delta: Int) : EditorActionHandler() {
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean =
            InlineCompletion.getHandlerOrNull(editor)?.isShowing == true
        override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = false
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            InlineCompletion.getHandlerOrNull(editor)?.switchVariant(delta)
        }
    }

    class Next : SwitchInlineCompletionVariantAction(ID, 1) {
        init { templatePresentation.text = "Next Inline Proposal" }
        companion object { const val ID: String = "NextInlineCompletionVariant" }
    }

    class Prev : SwitchInlineCompletionVariantAction(ID, -1) {
        init { templatePresentation.text = "Previous Inline Proposal" }
        companion object { const val ID: String = "PrevInlineCompletionVariant" }
    }
}

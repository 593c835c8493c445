/*
 * Shared editor handler for the per-block diff actions. It enables them only when the editor's
 * diff handler is showing block buttons, then passes that handler to the subclass's handleAction.
 */
package com.github.cyvotia.diff.actions

import com.github.cyvotia.diff.DiffHandler
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Abstract base class for diff block action handlers.
 * Implements common logic for checking handler availability and visibility.
 */
abstract class DiffBlockActionHandler : EditorActionHandler() {

    /**
     * The lookup runs per caret, so an editor with no diff handler, or with no block buttons on
     * screen, leaves the action disabled.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
        val handler = DiffHandler.getHandler(editor)
        return handler != null && handler.hasBlockWithVisibleButtons()
    }

    /**
     * Returning true runs the block change inside an editor command, so it is undone as a single
     * step.
     */
    override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = true

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        // Being enabled does not guarantee a handler at execution time, so a missing handler makes
        // this a no-op.
        val handler = DiffHandler.getHandler(editor) ?: return
        handleAction(handler, editor)
    }

    /**
     * Performs the actual action on the diff handler.
     * Called after we've verified the handler exists.
     *
     * @param handler The diff handler for this editor
     * @param editor The editor instance
     */
    protected abstract fun handleAction(handler: DiffHandler, editor: Editor)
}

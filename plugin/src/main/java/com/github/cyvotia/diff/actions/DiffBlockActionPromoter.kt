/*
 * Resolves shortcut conflicts in favour of the diff block accept and discard actions when the
 * focused editor has a diff handler with visible block buttons. In every other case the action
 * list is returned in its original order.
 */
package com.github.cyvotia.diff.actions

import com.github.cyvotia.diff.DiffHandler
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.ex.EditorEx

/**
 * Action promoter that raises diff block actions (accept, discard)
 * to the top of the action list when they are applicable.
 */
class DiffBlockActionPromoter : ActionPromoter {

    override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction> {
        // Check if we have an editor with a diff handler that has visible blocks
        val editor = context.getData(CommonDataKeys.EDITOR) as? EditorEx ?: return actions
        val handler = DiffHandler.getHandler(editor)
        
        // Only promote if we have a diff handler with an active block in view
        if (handler == null || !handler.hasBlockWithVisibleButtons()) {
            return actions
        }
        
        // Separate our diff block actions from others, and promote ours to the top
        val (diffBlockActions, otherActions) = actions.partition { action ->
            action is DiffBlockAcceptAction || action is DiffBlockDiscardAction
        }
        
        // Return our actions first, then others
        return diffBlockActions + otherActions
    }
}

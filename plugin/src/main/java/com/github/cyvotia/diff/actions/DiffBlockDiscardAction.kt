/*
 * Editor action that discards the diff block in focus. The availability checks and handler lookup
 * come from the shared base handler.
 */
package com.github.cyvotia.diff.actions

import com.github.cyvotia.diff.DiffHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.project.DumbAware

/**
 * Editor action for discarding the current diff block.
 */
class DiffBlockDiscardAction : EditorAction(DiscardHandler()), DumbAware {

    /**
     * Handler for discarding the current diff block.
     */
    private class DiscardHandler : DiffBlockActionHandler() {
        /**
         * This runs only after doExecute has found a diff handler for this editor.
         */
        override fun handleAction(handler: DiffHandler, editor: Editor) {
            handler.discardCurrentBlock()
        }
    }
}

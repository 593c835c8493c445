/*
 * Wraps the escape action so that the wrapped handler runs inside
 * CopilotInlineCompletionState.withEscapePressed for this editor. Whether the action is available
 * is decided only by the wrapped handler.
 */
package com.github.cyvotia.inline

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Custom keybind handler to intercept the escape hotkey and run the
 * original handler while escape is marked as pressed.
 */
class CopilotInlineCompletionEscapeHandler(
    private val originalHandler: EditorActionHandler,
) : EditorActionHandler() {

    override fun doExecute(
        editor: Editor,
        caret: Caret?,
        dataContext: DataContext?,
    ) {
        // When the wrapped handler is disabled, nothing runs and withEscapePressed is never
        // entered.
        if (originalHandler.isEnabled(editor, caret, dataContext)) {
            CopilotInlineCompletionState.withEscapePressed(editor) {
                originalHandler.execute(editor, caret, dataContext)
            }
        }
    }

    override fun isEnabledForCaret(
        editor: Editor,
        caret: Caret,
        dataContext: DataContext,
    ): Boolean {
        return originalHandler.isEnabled(editor, caret, dataContext)
    }
}

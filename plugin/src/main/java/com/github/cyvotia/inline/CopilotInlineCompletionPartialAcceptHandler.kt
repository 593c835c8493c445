/*
 * Wraps an existing editor action handler so that the editor's shared inline completion state
 * records which kind of partial accept is in progress while that handler runs. The two nested
 * subclasses fix that kind to next word or next line. Code that reads getPartialAcceptStatus
 * during the wrapped call sees the kind, and it is reset to NOT_SET afterwards even if the call
 * throws.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.inline.CopilotInlineCompletionState.Companion.withPartialAccepting
import com.github.cyvotia.inline.CopilotInlineCompletionState.PartialAcceptStatus
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal abstract class CopilotInlineCompletionPartialAcceptHandler(
    private val originalHandler: EditorActionHandler,
    private val status: PartialAcceptStatus,
) : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        // When the original handler is disabled, nothing runs and the status is never set.
        if (originalHandler.isEnabled(editor, caret, dataContext)) {
            withPartialAccepting(editor, status) {
                originalHandler.execute(editor, caret, dataContext)
            }
        }
    }

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
        return originalHandler.isEnabled(editor, caret, dataContext)
    }

    internal class NextWord(originalHandler: EditorActionHandler) :
        CopilotInlineCompletionPartialAcceptHandler(originalHandler, PartialAcceptStatus.NEXT_WORD)

    internal class NextLine(originalHandler: EditorActionHandler) :
        CopilotInlineCompletionPartialAcceptHandler(originalHandler, PartialAcceptStatus.NEXT_LINE)
}

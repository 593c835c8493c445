/*
 * Wraps an existing editor action handler so that, while the configured predicate holds for a
 * caret, the action reports itself disabled and its bound key strokes go to a key-stroke executor
 * instead. When the predicate does not hold, the enablement check passes to the wrapped handler.
 * Execution, command grouping and multi-caret behaviour are always delegated, so they stay
 * unchanged.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

class ConditionalEditorActionHandler(
    private val originalHandler: EditorActionHandler,
    private val conditionalActionConfiguration: ConditionalActionConfiguration,
    private val log: Logger = GitHubLogger(ConditionalEditorActionHandler::class.java)
) : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        // Key strokes are tried in list order, and any() stops at the first one the executor
        // reports as handled. If the provider gives no executor for this editor, nothing runs, but
        // the action is still reported disabled.
        if (conditionalActionConfiguration.predicate.evaluate(editor, caret, dataContext)) {
            // Forward the bound key strokes to the executor; the original action stays disabled
            conditionalActionConfiguration.keyStrokeExecutorProvider
                .keyStrokeExecutor(editor)
                ?.let { keyStrokeExecutor ->
                    conditionalActionConfiguration.boundKeyStrokes
                        .any { keyStrokeExecutor.executeKeyStroke(it) }
                }

            return false
        } else
            return originalHandler.isEnabled(editor, caret, dataContext)
    }

    @Deprecated("Deprecated in Java")
    override fun execute(editor: Editor, dataContext: DataContext?) {
        return originalHandler.execute(editor, dataContext)
    }

    @Deprecated("Deprecated in Java")
    override fun isEnabled(editor: Editor?, dataContext: DataContext?): Boolean {
        return originalHandler.isEnabled(editor, dataContext)
    }

    override fun executeInCommand(editor: Editor, dataContext: DataContext?): Boolean {
        return originalHandler.executeInCommand(editor, dataContext)
    }

    override fun getCommandGroupId(editor: Editor): DocCommandGroupId {
        return originalHandler.getCommandGroupId(editor)
    }

    override fun runForAllCarets(): Boolean {
        return originalHandler.runForAllCarets()
    }
}

/*
 * Application service for the completion suggestions shown in editors: whether an editor can show
 * them, asking for one, and counting, applying or removing the shown one. The suggestion itself is
 * the editor's inline completion session; this service is the handle that older callers (IdeaVim's
 * Escape, the chat window's disposable parent) use.
 */
package com.github.cyvotia.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.annotations.RequiresEdt

interface CopilotEditorManager : Disposable {
    /** Whether suggestions can be shown in the editor. */
    fun isAvailable(editor: Editor): Boolean

    /** The document changed at the caret: ask for a new suggestion. */
    fun editorModified(editor: Editor, requestType: CompletionRequestType)

    /** The document changed at [offset]: ask for a new suggestion there. */
    fun editorModified(editor: Editor, offset: Int, requestType: CompletionRequestType)

    @RequiresEdt
    fun hasCompletionInlays(editor: Editor): Boolean =
        countCompletionInlays(editor, TextRange(0, editor.document.textLength), true, true, true, true) > 0

    @RequiresEdt
    fun countCompletionInlays(
        editor: Editor,
        offsetRange: TextRange,
        inlineInlays: Boolean,
        afterLineEndInlays: Boolean,
        blockInlays: Boolean,
        matchInLeadingWhitespace: Boolean,
    ): Long

    /** Inserts the shown suggestion, or its next word / line; false when nothing is shown. */
    @RequiresEdt
    fun applyCompletion(editor: Editor, applyStrategy: CopilotApplyInlayStrategy?): Boolean

    @RequiresEdt
    fun disposeInlays(editor: Editor, disposeContext: InlayDisposeContext)

    @RequiresEdt
    fun cancelCompletionRequests(editor: Editor)

    override fun dispose() {}

    companion object {
        @JvmStatic
        fun getInstance(): CopilotEditorManager =
            ApplicationManager.getApplication().getService(CopilotEditorManager::class.java)
    }
}

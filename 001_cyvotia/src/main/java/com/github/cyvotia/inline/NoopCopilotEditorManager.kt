/*
 * Wraps another CopilotEditorManager, by default a new CopilotEditorManagerImpl, but reports every
 * editor as unavailable and drops editor-modification events. Counting, applying, disposing and
 * collecting inlays, and cancelling requests, still go to the delegate, so inlays that already
 * exist can still be handled. Modification events start nothing through this manager. Members not
 * overridden here forward to the delegate through Kotlin interface delegation.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.completions.CopilotInlayList
import com.github.cyvotia.editor.CompletionRequestType
import com.github.cyvotia.editor.CopilotApplyInlayStrategy
import com.github.cyvotia.editor.CopilotEditorManager
import com.github.cyvotia.editor.CopilotEditorManagerImpl
import com.github.cyvotia.editor.CopilotInlayRenderer
import com.github.cyvotia.editor.InlayDisposeContext
import com.github.cyvotia.request.EditorRequest
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.annotations.RequiresEdt

class NoopCopilotEditorManager(private val delegate: CopilotEditorManager = CopilotEditorManagerImpl()) :
    CopilotEditorManager by delegate {
    init {
        // Registers the delegate as a child disposable, so disposing this manager also disposes
        // the delegate. This matters because the default delegate is created here and has no other
        // owner.
        Disposer.register(this, delegate)
    }

    /**
     * Always returns false, for every editor.
     */
    override fun isAvailable(editor: Editor): Boolean = false
    /**
     * Both editorModified overloads are no-ops, so the delegate never sees these events.
     */
    override fun editorModified(editor: Editor, requestType: CompletionRequestType) = Unit
    override fun editorModified(editor: Editor, offset: Int, requestType: CompletionRequestType) = Unit

    @RequiresEdt
    override fun countCompletionInlays(
        editor: Editor,
        offsetRange: TextRange,
        inlineInlays: Boolean,
        afterLineEndInlays: Boolean,
        blockInlays: Boolean,
        matchInLeadingWhitespace: Boolean
    ): Long = delegate.countCompletionInlays(
        editor,
        offsetRange,
        inlineInlays,
        afterLineEndInlays,
        blockInlays,
        matchInLeadingWhitespace
    )

    @RequiresEdt
    override fun applyCompletion(editor: Editor, applyStrategy: CopilotApplyInlayStrategy?): Boolean =
        delegate.applyCompletion(editor, applyStrategy)

    @RequiresEdt
    override fun applyCompletion(
        project: Project,
        editor: Editor,
        request: EditorRequest,
        completion: CopilotInlayList,
        applyStrategy: CopilotApplyInlayStrategy
    ) = delegate.applyCompletion(project, editor, request, completion, applyStrategy)

    @RequiresEdt
    override fun disposeInlays(
        editor: Editor,
        disposeContext: InlayDisposeContext
    ) = delegate.disposeInlays(editor, disposeContext)

    @RequiresEdt
    override fun cancelCompletionRequests(editor: Editor) = delegate.cancelCompletionRequests(editor)

    @RequiresEdt
    override fun collectInlays(editor: Editor, startOffset: Int, endOffset: Int): List<CopilotInlayRenderer> =
        delegate.collectInlays(editor, startOffset, endOffset)
}

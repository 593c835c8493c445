/*
 * One completion request for an editor position: the document state it was made from (text,
 * modification stamp, cursor line) and a disposable that ends with the request.
 */
package com.github.cyvotia.request

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicInteger

class EditorRequest(
    val project: Project?,
    val editor: Editor,
    val completionType: CompletionType,
    val offset: Int,
    val lineInfo: LineInfo,
    val documentModificationSequence: Long,
    val uri: String,
    val languageId: String,
    val documentText: String,
    val useTabIndents: Boolean,
    val tabWidth: Int,
) {
    val requestId: Int = nextId.incrementAndGet()

    /** The end of the text the completion continues (the cursor offset). */
    val endOffset: Int get() = offset

    /** Disposed when the request is no longer wanted; pending work is cancelled then. */
    val disposable: Disposable = Disposer.newDisposable("EditorRequest#$requestId")

    val isCancelled: Boolean get() = Disposer.isDisposed(disposable)

    fun cancel() {
        Disposer.dispose(disposable)
    }

    private companion object {
        val nextId = AtomicInteger()
    }
}

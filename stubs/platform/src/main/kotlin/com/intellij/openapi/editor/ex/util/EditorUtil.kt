// Stand-in for the IntelliJ Platform's EditorUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

object EditorUtil {
    /** Moves the caret to the end of the document and scrolls it into view. */
    @JvmStatic
    fun scrollToTheEnd(editor: Editor) {
        editor.selectionModel.removeSelection()
        editor.caretModel.moveToOffset(editor.document.textLength)
        editor.scrollingModel.scrollToCaret(com.intellij.openapi.editor.ScrollType.RELATIVE)
    }

    /** Disposes [disposable] when [editor] is released (at once if it already is). */
    @JvmStatic
    fun disposeWithEditor(editor: Editor, disposable: Disposable) {
        if (editor.isDisposed) {
            Disposer.dispose(disposable)
            return
        }
        (editor as? EditorImpl)?.let { Disposer.register(it.disposable, disposable) }
    }
}

// Stand-in for the IntelliJ Platform's EditorUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Editor

object EditorUtil {
    /** Moves the caret to the end of the document and scrolls it into view. */
    @JvmStatic
    fun scrollToTheEnd(editor: Editor) {
        editor.selectionModel.removeSelection()
        editor.caretModel.moveToOffset(editor.document.textLength)
        editor.scrollingModel.scrollToCaret(com.intellij.openapi.editor.ScrollType.RELATIVE)
    }
}

package com.intellij.openapi.editor.impl
// Stand-in helper of the plain IntelliJ Platform host (not the real platform): repaints the editors of a document.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory

internal object EditorFactoryImplRepaint {
    fun repaintAll(document: Document) {
        for (e in EditorFactory.getInstance().getEditors(document)) {
            (e as? EditorImpl)?.textArea?.repaint()
            (e as? EditorImpl)?.gutterComponentEx?.repaint()
        }
    }
}

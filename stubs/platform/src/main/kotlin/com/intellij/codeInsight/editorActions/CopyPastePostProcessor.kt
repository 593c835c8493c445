// Stand-in for the IntelliJ Platform's CopyPastePostProcessor: a plain host class, not the real platform.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import java.awt.datatransfer.Transferable

/** Collects extra data when editor text is copied and reads it back from pasted content. */
abstract class CopyPastePostProcessor<T : TextBlockTransferableData> {
    abstract fun collectTransferableData(file: PsiFile, editor: Editor, startOffsets: IntArray, endOffsets: IntArray): List<T>

    open fun extractTransferableData(content: Transferable): List<T> = emptyList()

    open fun processTransferableData(
        project: com.intellij.openapi.project.Project,
        editor: Editor,
        bounds: com.intellij.openapi.editor.RangeMarker,
        caretOffset: Int,
        indented: com.intellij.openapi.util.Ref<in Boolean>,
        values: List<T>,
    ) {}
}

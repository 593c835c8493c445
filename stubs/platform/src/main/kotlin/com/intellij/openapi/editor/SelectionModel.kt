/*
 * Here the anyCaret and allCarets flags are ignored, while the platform then checks or clears the
 * selection of every caret.
 */
package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's SelectionModel: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.SelectionListener

interface SelectionModel {
    val editor: Editor
    val selectionStart: Int
    val selectionEnd: Int
    val selectedText: String?
    val selectionStartPosition: VisualPosition?
    val selectionEndPosition: VisualPosition?
    val leadSelectionOffset: Int get() = editor.caretModel.offset
    fun hasSelection(): Boolean
    fun hasSelection(anyCaret: Boolean): Boolean = hasSelection()
    fun setSelection(startOffset: Int, endOffset: Int)
    fun removeSelection()
    fun removeSelection(allCarets: Boolean) = removeSelection()
    fun selectLineAtCaret()
    fun selectWordAtCaret(honorCamelWordsSettings: Boolean)
    fun copySelectionToClipboard()
    fun addSelectionListener(listener: SelectionListener)
    fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable)
    fun removeSelectionListener(listener: SelectionListener)
}

package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's Caret: a plain host implementation, not the real platform.
import com.intellij.openapi.util.UserDataHolder

interface Caret : UserDataHolder {
    val editor: Editor
    val caretModel: CaretModel
    val isValid: Boolean
    val offset: Int
    val logicalPosition: LogicalPosition
    val visualPosition: VisualPosition
    fun moveToOffset(offset: Int) = moveToOffset(offset, false)
    fun moveToOffset(offset: Int, locateBeforeSoftWrap: Boolean)
    fun moveToLogicalPosition(pos: LogicalPosition)
    /**
     * Visual line and column become the logical position unchanged here, while the platform maps
     * them through folding and soft wraps.
     */
    fun moveToVisualPosition(pos: VisualPosition) = moveToLogicalPosition(LogicalPosition(pos.line, pos.column))
    fun moveCaretRelatively(columnShift: Int, lineShift: Int, withSelection: Boolean, scrollToCaret: Boolean)
    val selectionStart: Int
    val selectionEnd: Int
    val selectedText: String?
    fun hasSelection(): Boolean
    fun setSelection(startOffset: Int, endOffset: Int)
    fun removeSelection()
    fun selectLineAtCaret()
    fun selectWordAtCaret(honorCamelWordsSettings: Boolean)
    val selectionRange: com.intellij.openapi.util.TextRange get() = com.intellij.openapi.util.TextRange(selectionStart, selectionEnd)
    val visualLineStart: Int get() = editor.document.getLineStartOffset(logicalPosition.line)
    val visualLineEnd: Int get() = editor.document.getLineEndOffset(logicalPosition.line)
}

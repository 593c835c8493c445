package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's CaretModel: a plain host implementation (one caret), not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener

interface CaretModel {
    val primaryCaret: Caret
    val currentCaret: Caret get() = primaryCaret
    val allCarets: List<Caret> get() = listOf(primaryCaret)
    /**
     * Exactly one caret exists here, so secondary carets are never created, unlike the platform
     * editor, which supports several.
     */
    val caretCount: Int get() = 1
    val offset: Int get() = primaryCaret.offset
    val logicalPosition: LogicalPosition get() = primaryCaret.logicalPosition
    val visualPosition: VisualPosition get() = primaryCaret.visualPosition
    val visualLineStart: Int get() = primaryCaret.visualLineStart
    val visualLineEnd: Int get() = primaryCaret.visualLineEnd
    fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)
    fun moveToOffset(offset: Int, locateBeforeSoftWrap: Boolean) = primaryCaret.moveToOffset(offset, locateBeforeSoftWrap)
    fun moveToLogicalPosition(pos: LogicalPosition) = primaryCaret.moveToLogicalPosition(pos)
    fun moveToVisualPosition(pos: VisualPosition) = primaryCaret.moveToVisualPosition(pos)
    fun moveCaretRelatively(columnShift: Int, lineShift: Int, withSelection: Boolean, blockSelection: Boolean, scrollToCaret: Boolean) =
        primaryCaret.moveCaretRelatively(columnShift, lineShift, withSelection, scrollToCaret)
    fun addCaretListener(listener: CaretListener)
    fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
    fun removeCaretListener(listener: CaretListener)
    fun runForEachCaret(action: (Caret) -> Unit) = action(primaryCaret)
    fun removeSecondaryCarets() {}
    fun supportsMultipleCarets(): Boolean = false
}

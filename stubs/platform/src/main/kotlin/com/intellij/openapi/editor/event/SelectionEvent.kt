package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's SelectionEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

class SelectionEvent(val editor: Editor, oldStart: Int, oldEnd: Int, newStart: Int, newEnd: Int) : java.util.EventObject(editor) {
    val oldRange: TextRange = TextRange(oldStart, oldEnd)
    val newRange: TextRange = TextRange(newStart, newEnd)
    val oldRanges: Array<TextRange> get() = arrayOf(oldRange)
    val newRanges: Array<TextRange> get() = arrayOf(newRange)
}

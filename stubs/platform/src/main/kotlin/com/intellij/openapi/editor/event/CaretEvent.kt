package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's CaretEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition

class CaretEvent(val caret: Caret?, val oldPosition: LogicalPosition, val newPosition: LogicalPosition) :
    java.util.EventObject(caret?.editor ?: Any()) {
    val editor: Editor get() = caret!!.editor
}

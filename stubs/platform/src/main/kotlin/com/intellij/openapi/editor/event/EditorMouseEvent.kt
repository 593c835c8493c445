package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's EditorMouseEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent

class EditorMouseEvent(val editor: Editor, val mouseEvent: MouseEvent, val offset: Int) : java.util.EventObject(editor) {
    private var consumed = false
    val isConsumed: Boolean get() = consumed || mouseEvent.isConsumed
    fun consume() { consumed = true; mouseEvent.consume() }
    val logicalPosition get() = editor.offsetToLogicalPosition(offset)
    val inlay: com.intellij.openapi.editor.Inlay<*>? get() = editor.inlayModel.getElementAt(mouseEvent.point)
}

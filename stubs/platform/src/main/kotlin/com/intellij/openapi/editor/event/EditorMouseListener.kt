package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's EditorMouseListener: a plain host implementation, not the real platform.
interface EditorMouseListener : java.util.EventListener {
    fun mousePressed(event: EditorMouseEvent) {}
    fun mouseClicked(event: EditorMouseEvent) {}
    fun mouseReleased(event: EditorMouseEvent) {}
    fun mouseEntered(event: EditorMouseEvent) {}
    fun mouseExited(event: EditorMouseEvent) {}
}

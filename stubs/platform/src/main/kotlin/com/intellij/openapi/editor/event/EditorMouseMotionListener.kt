package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's EditorMouseMotionListener: a plain host implementation, not the real platform.
interface EditorMouseMotionListener : java.util.EventListener {
    fun mouseMoved(e: EditorMouseEvent) {}
    fun mouseDragged(e: EditorMouseEvent) {}
}

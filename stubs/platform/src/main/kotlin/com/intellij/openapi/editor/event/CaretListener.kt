package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's CaretListener: a plain host implementation, not the real platform.
interface CaretListener : java.util.EventListener {
    fun caretPositionChanged(event: CaretEvent) {}
    fun caretAdded(event: CaretEvent) {}
    fun caretRemoved(event: CaretEvent) {}
}

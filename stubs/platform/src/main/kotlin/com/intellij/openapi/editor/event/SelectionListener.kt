package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's SelectionListener: a plain host implementation, not the real platform.
interface SelectionListener : java.util.EventListener {
    fun selectionChanged(e: SelectionEvent) {}
}

package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's VisibleAreaListener: a plain host implementation, not the real platform.
fun interface VisibleAreaListener : java.util.EventListener {
    fun visibleAreaChanged(e: VisibleAreaEvent)
}

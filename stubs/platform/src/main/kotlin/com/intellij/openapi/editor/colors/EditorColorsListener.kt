package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's EditorColorsListener: a plain host implementation, not the real platform.
fun interface EditorColorsListener : java.util.EventListener {
    fun globalSchemeChange(scheme: EditorColorsScheme?)
}

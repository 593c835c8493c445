package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's EditorFactoryListener: a plain host implementation, not the real platform.
interface EditorFactoryListener : java.util.EventListener {
    fun editorCreated(event: EditorFactoryEvent) {}
    fun editorReleased(event: EditorFactoryEvent) {}
}

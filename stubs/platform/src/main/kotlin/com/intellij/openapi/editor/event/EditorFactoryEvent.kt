package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's EditorFactoryEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor) : java.util.EventObject(factory)

package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's VisibleAreaEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import java.awt.Rectangle

class VisibleAreaEvent(val editor: Editor, val oldRectangle: Rectangle, val newRectangle: Rectangle) : java.util.EventObject(editor)

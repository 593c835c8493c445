package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's CustomHighlighterRenderer: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import java.awt.Graphics

fun interface CustomHighlighterRenderer {
    fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}

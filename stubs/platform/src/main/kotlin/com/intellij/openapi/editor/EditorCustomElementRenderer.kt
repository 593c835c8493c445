package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's EditorCustomElementRenderer: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D

interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int
    fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight
    fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
    fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        val r = targetRegion.bounds
        paint(inlay, g as Graphics, r, textAttributes)
    }
    fun calcGutterIconRenderer(inlay: Inlay<*>): GutterIconRenderer? = null
    fun getContextMenuGroupId(inlay: Inlay<*>): String? = null
}

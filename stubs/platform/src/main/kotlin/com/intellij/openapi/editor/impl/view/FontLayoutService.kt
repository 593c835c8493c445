package com.intellij.openapi.editor.impl.view
// Stand-in for the IntelliJ Platform's FontLayoutService: character widths from the font's metrics, not the real platform.
import java.awt.FontMetrics

open class FontLayoutService {
    open fun charWidth2D(fontMetrics: FontMetrics, codePoint: Int): Float = fontMetrics.charWidth(codePoint).toFloat()

    companion object {
        private val instance = FontLayoutService()
        @JvmStatic fun getInstance(): FontLayoutService = instance
    }
}

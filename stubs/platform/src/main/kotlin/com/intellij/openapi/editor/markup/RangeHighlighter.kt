package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's RangeHighlighter: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color

interface RangeHighlighter : RangeMarker {
    val layer: Int
    val targetArea: HighlighterTargetArea
    val textAttributesKey: TextAttributesKey?
    fun getTextAttributes(scheme: EditorColorsScheme?): TextAttributes?
    fun setTextAttributes(textAttributes: TextAttributes?)
    var gutterIconRenderer: GutterIconRenderer?
    var errorStripeMarkColor: Color?
    var errorStripeTooltip: Any?
    var isThinErrorStripeMark: Boolean
    var isAfterEndOfLine: Boolean
    var customRenderer: CustomHighlighterRenderer?
    var lineSeparatorColor: Color?
    var isGreedyToLeftHighlighter: Boolean
}

package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's MarkupModel: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.UserDataHolder

interface MarkupModel : UserDataHolder {
    val document: Document
    fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter
    fun addRangeHighlighter(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter
    fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?): RangeHighlighter
    fun addLineHighlighter(textAttributesKey: TextAttributesKey?, line: Int, layer: Int): RangeHighlighter
    fun removeHighlighter(rangeHighlighter: RangeHighlighter)
    fun removeAllHighlighters()
    val allHighlighters: Array<RangeHighlighter>
}

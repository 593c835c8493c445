package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's RangeMarker: a plain host implementation, not the real platform.
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface RangeMarker : UserDataHolder {
    val document: Document
    val startOffset: Int
    val endOffset: Int
    val isValid: Boolean
    var isGreedyToLeft: Boolean
    var isGreedyToRight: Boolean
    val textRange: TextRange get() = TextRange(startOffset, endOffset)
    fun dispose()
}

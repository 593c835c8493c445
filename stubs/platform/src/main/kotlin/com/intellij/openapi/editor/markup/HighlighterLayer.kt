package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's HighlighterLayer: a plain host implementation, not the real platform.
object HighlighterLayer {
    const val CARET_ROW: Int = 1000
    const val SYNTAX: Int = 2000
    const val ADDITIONAL_SYNTAX: Int = 3000
    const val GUARDED_BLOCKS: Int = 3500
    const val WEAK_WARNING: Int = 3750
    const val WARNING: Int = 4000
    const val ERROR: Int = 5000
    const val ELEMENT_UNDER_CARET: Int = 5500
    const val SELECTION: Int = 6000
    const val LAST: Int = SELECTION
    const val FIRST: Int = CARET_ROW
    const val HYPERLINK: Int = 5800
}

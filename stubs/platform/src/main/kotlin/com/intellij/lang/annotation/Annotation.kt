// Stand-in for the IntelliJ Platform's Annotation: a plain host implementation, not the real platform.
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange

/** A message on a range of a file, made by an Annotator. */
class Annotation(val startOffset: Int, val endOffset: Int, val severity: HighlightSeverity, val message: String?, val tooltip: String?) {
    val textRange: TextRange get() = TextRange(startOffset, endOffset)
    override fun toString(): String = "$severity $message ($startOffset,$endOffset)"
}

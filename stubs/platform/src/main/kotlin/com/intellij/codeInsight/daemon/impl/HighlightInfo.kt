// Stand-in for the IntelliJ Platform's HighlightInfo: a plain host implementation, not the real platform.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

/** One highlighted range of a file, with its severity and message (the tooltip of a range highlighter). */
class HighlightInfo(
    @JvmField val severity: HighlightSeverity,
    @JvmField val startOffset: Int,
    @JvmField val endOffset: Int,
    @JvmField val description: String?,
) {
    override fun toString(): String = "HighlightInfo($severity, $startOffset-$endOffset, $description)"
}

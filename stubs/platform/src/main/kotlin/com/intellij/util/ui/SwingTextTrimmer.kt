// Stand-in for the IntelliJ Platform's SwingTextTrimmer: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.FontMetrics
import com.intellij.openapi.util.Key

/** Cuts a text to fit a width; put under [KEY] as a client property of a label/link. */
open class SwingTextTrimmer(private val ellipsis: String, private val atRight: Boolean) {
    open fun trim(text: String?, fm: FontMetrics, width: Int): String {
        if (text == null || fm.stringWidth(text) <= width) return text ?: ""
        var end = text.length
        if (atRight) {
            while (end > 0 && fm.stringWidth(text.substring(0, end) + ellipsis) > width) end--
            return text.substring(0, end) + ellipsis
        }
        var start = 0
        while (start < text.length && fm.stringWidth(ellipsis + text.substring(start)) > width) start++
        return ellipsis + text.substring(start)
    }

    companion object {
        @JvmField val KEY: Key<SwingTextTrimmer> = Key.create("SwingTextTrimmer")
        @JvmField val ELLIPSIS_AT_RIGHT = SwingTextTrimmer("\u2026", true)
        @JvmField val ELLIPSIS_AT_LEFT = SwingTextTrimmer("\u2026", false)
    }
}

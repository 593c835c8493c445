// Stand-in for the IntelliJ Platform's SimpleTextAttributes: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

/** Style and colors of a text fragment in a [SimpleColoredComponent]. */
open class SimpleTextAttributes @JvmOverloads constructor(
    val style: Int,
    val fgColor: Color?,
    val bgColor: Color? = null,
) {
    val fontStyle: Int get() = style and (Font.BOLD or Font.ITALIC)

    companion object {
        const val STYLE_PLAIN = Font.PLAIN
        const val STYLE_BOLD = Font.BOLD
        const val STYLE_ITALIC = Font.ITALIC
        const val STYLE_SMALLER = 1 shl 3

        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
        @JvmField val REGULAR_ITALIC_ATTRIBUTES = SimpleTextAttributes(STYLE_ITALIC, null)
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, JBColor.GRAY)
        @JvmField val GRAYED_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, JBColor.GRAY)
        @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, JBColor.RED)
        @JvmField val LINK_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, JBColor.BLUE)
    }
}

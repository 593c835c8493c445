/*
 * Collects the highlighter attribute key names and the colors used to style diff lines and the
 * accept/discard buttons and toolbar. All colors are JBColor values, whose two arguments are the
 * light-theme and dark-theme variants.
 */
package com.github.cyvotia.diff

import com.intellij.ui.JBColor
import java.awt.Color

/**
 * Constants for diff highlighter settings and styling.
 */
object DiffConstants {
    /**
     * Text attribute keys for diff highlighting.
     */
    object TextAttributeKeys {
        const val DIFF_CURRENT_LINE = "DIFF_CURRENT_LINE"
        const val DIFF_UNFINISHED_LINE = "DIFF_UNFINISHED_LINE"
        const val DIFF_NEW_LINE = "DIFF_NEW_LINE"
    }

    /**
     * Color constants for diff highlighting.
     */
    object Colors {
        private const val CURRENT_LINE_COLOR = 0x40888888
        private const val UNFINISHED_LINE_COLOR = 0x20888888

        private const val NEW_LINE_COLOR = 0x2000B000
        private const val DELETED_LINE_COLOR = 0x30FF0000

        /**
         * Each line color passes the same value for both themes, so it looks the same in light and
         * dark mode.
         */
        val CURRENT_LINE = JBColor(Color(CURRENT_LINE_COLOR, true), Color(CURRENT_LINE_COLOR, true))
        val UNFINISHED_LINE = JBColor(Color(UNFINISHED_LINE_COLOR, true), Color(UNFINISHED_LINE_COLOR, true))
        val NEW_LINE = JBColor(Color(NEW_LINE_COLOR, true), Color(NEW_LINE_COLOR, true))
        val DELETED_LINE = JBColor(Color(DELETED_LINE_COLOR, true), Color(DELETED_LINE_COLOR, true))

        // Button colors
        val ACCEPT_BUTTON = JBColor(Color(0x2ea043), Color(0x2ea043))
        val ACCEPT_BUTTON_HOVER = JBColor(Color(0x38b24d), Color(0x38b24d))
        val DISCARD_BUTTON = JBColor(Color(0xd23040), Color(0xd23040))
        val DISCARD_BUTTON_HOVER = JBColor(Color(0xe84855), Color(0xe84855))
        val BUTTON_TEXT_COLOR = JBColor(Color.WHITE, Color.WHITE)

        // Toolbar colors
        val TOOLBAR_BG = JBColor(Color(45, 45, 48, 225), Color(60, 63, 65, 225))
    }
}

package com.github.cyvotia.diff

import com.intellij.ui.JBColor
import java.awt.Color

/**
 * Constants for diff operations and styling.
 */
object DiffConstants {

    /**
     * Color definitions for diff visualization.
     */
    object Colors {
        /** New/added lines background */
        val NEW_LINE = JBColor(Color(230, 247, 233), Color(37, 54, 39))

        /** Deleted/removed lines background */
        val DELETED_LINE = JBColor(Color(255, 242, 243), Color(64, 41, 41))

        // Button colors
        val ACCEPT_BUTTON = JBColor(Color(32, 138, 60), Color(87, 150, 92))
        /**
         * Each hover colour is slightly darker than its base button in both themes, e.g. accept
         * light 32,138,60 → 31,128,57.
         */
        val ACCEPT_BUTTON_HOVER = JBColor(Color(31, 128, 57), Color(78, 128, 82))
        val DISCARD_BUTTON = JBColor(Color(219, 59, 75), Color(219, 92, 92))
        val DISCARD_BUTTON_HOVER = JBColor(Color(204, 54, 69), Color(189, 87, 87))
        /**
         * White text in both themes over the coloured buttons.
         */
        val BUTTON_TEXT_COLOR = JBColor(Color.WHITE, Color.WHITE)
        val SHORTCUT_COLOR = JBColor(Color(211, 213, 219), Color(206, 208, 214))

        // Toolbar colors
        val TOOLBAR_BG = JBColor(Color(248, 248, 248), Color(40, 40, 40))
        val TOOLBAR_BUTTON_BG = JBColor(Color(255, 255, 255), Color(50, 50, 50))
        val TOOLBAR_BUTTON_HOVER = JBColor(Color(220, 220, 225), Color(80, 80, 85))
        val TOOLBAR_TEXT_COLOR = JBColor(Color(60, 60, 60), Color(200, 200, 200))
    }

    /**
     * Text attribute keys for diff styling.
     */
    object TextAttributeKeys {
        /**
         * Used as the TextAttributesKey name, so the colour is looked up under this string.
         */
        const val DIFF_NEW_LINE = "DIFF_NEW_LINE"
    }

    /**
     * Layer constants for highlighters.
     */
    object Layers {
        /**
         * Highlighters on a higher layer are painted over those on lower layers.
         */
        const val DIFF_HIGHLIGHT_LAYER = 5500
    }
}

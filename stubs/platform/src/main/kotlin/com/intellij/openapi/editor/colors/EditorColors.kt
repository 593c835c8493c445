/*
 * Each key here carries a fixed default color, whereas the platform's keys are bare names whose
 * colors come from the active scheme; SELECTION_FOREGROUND gets a null default.
 */
package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's EditorColors: a plain host implementation, not the real platform.
import java.awt.Color

object EditorColors {
    @JvmField val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR", Color(0xF5F8FE))
    @JvmField val CARET_COLOR: ColorKey = ColorKey.createColorKey("CARET_COLOR", Color.BLACK)
    @JvmField val SELECTION_BACKGROUND_COLOR: ColorKey = ColorKey.createColorKey("SELECTION_BACKGROUND", Color(0xA6D2FF))
    @JvmField val SELECTION_FOREGROUND_COLOR: ColorKey = ColorKey.createColorKey("SELECTION_FOREGROUND", null)
    @JvmField val READONLY_BACKGROUND_COLOR: ColorKey = ColorKey.createColorKey("READONLY_BACKGROUND", Color(0xF7F7F7))
    @JvmField val GUTTER_BACKGROUND: ColorKey = ColorKey.createColorKey("GUTTER_BACKGROUND", Color(0xF2F2F2))
    @JvmField val LINE_NUMBERS_COLOR: ColorKey = ColorKey.createColorKey("LINE_NUMBERS_COLOR", Color(0x999999))
    @JvmField val INDENT_GUIDE_COLOR: ColorKey = ColorKey.createColorKey("INDENT_GUIDE", Color(0xE6E6E6))
    @JvmField val DOCUMENTATION_COLOR: ColorKey = ColorKey.createColorKey("DOCUMENTATION_COLOR", Color(0xF7F7F7))
    @JvmField val ADDED_LINES_COLOR: ColorKey = ColorKey.createColorKey("ADDED_LINES_COLOR", Color(0xC9DEF5))
    @JvmField val MODIFIED_LINES_COLOR: ColorKey = ColorKey.createColorKey("MODIFIED_LINES_COLOR", Color(0xC9DEF5))
    @JvmField val DELETED_LINES_COLOR: ColorKey = ColorKey.createColorKey("DELETED_LINES_COLOR", Color(0xC8C8C8))
    @JvmField val SEARCH_RESULT_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("SEARCH_RESULT_ATTRIBUTES")
    @JvmField val INJECTED_LANGUAGE_FRAGMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("INJECTED_LANGUAGE_FRAGMENT")
    @JvmField val REFERENCE_HYPERLINK_COLOR: TextAttributesKey = TextAttributesKey.createTextAttributesKey("CTRL_CLICKABLE")
}

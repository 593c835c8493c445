/*
 * Builds a text-attributes key whose background is the new-line diff color and registers it in one
 * editor's color scheme, so highlighters in that editor can use the key.
 */
package com.github.cyvotia.diff

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor

/**
 * Utility for creating diff color text attributes.
 */
object DiffColorUtils {

    /**
     * Create text attributes key for new or modified lines diff coloring.
     */
    fun createNewLineAttributes(editor: Editor): TextAttributesKey {
        return createTextAttributesKey(
            DiffConstants.TextAttributeKeys.DIFF_NEW_LINE,
            DiffConstants.Colors.NEW_LINE,
            editor
        )
    }

    /**
     * Only the background color is set, and every other text attribute stays unset.
     */
    private fun createTextAttributesKey(name: String, color: JBColor, editor: Editor): TextAttributesKey {
        val textAttributes = TextAttributes()
        textAttributes.backgroundColor = color
        val key = TextAttributesKey.createTextAttributesKey(name)
        // The attributes go only into this editor's color scheme, so each editor needs its own
        // call.
        editor.colorsScheme.setAttributes(key, textAttributes)
        return key
    }
}

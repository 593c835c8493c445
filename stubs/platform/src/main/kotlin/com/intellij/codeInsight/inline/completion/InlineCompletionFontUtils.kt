// Stand-in for the IntelliJ Platform's InlineCompletionFontUtils: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

object InlineCompletionFontUtils {
    /** Grey italic text in the editor's font; a new instance on each call. */
    @JvmStatic
    fun attributes(editor: Editor): TextAttributes =
        TextAttributes(color(editor), null, null, null, Font.ITALIC)

    @JvmStatic
    fun color(editor: Editor): Color {
        val bg = editor.colorsScheme.defaultBackground
        val dark = (bg.red + bg.green + bg.blue) / 3 < 128
        return if (dark) Color(0x80, 0x80, 0x80) else Color(0x90, 0x90, 0x90)
    }
}

package com.github.cyvotia.ui

import com.intellij.util.ui.JBFont
import java.awt.Canvas

/**
 * Thin aliases so call sites read as font.bold() instead of asBold().
 */
fun JBFont.plain(): JBFont {
    return asPlain()
}

fun JBFont.italic(): JBFont {
    return asItalic()
}

fun JBFont.bold(): JBFont {
    return asBold()
}

/**
 * The font sizes the chat views use, from the label font upwards. Getters, so each read follows
 * the current look and feel.
 */
object Font {
    val medium: JBFont
        get() = JBFont.label()

    val large: JBFont
        get() = JBFont.label().biggerOn(2f)

    val xLarge: JBFont
        get() = JBFont.label().biggerOn(4f)

    val xxLarge: JBFont
        get() = JBFont.label().biggerOn(6f)
}

/**
 * Width in pixels of [text] drawn in [font].
 */
fun widthForFont(text: String, font: java.awt.Font): Int {
    return Canvas().getFontMetrics(font).stringWidth(text)
}

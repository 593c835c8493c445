package com.github.cyvotia.ui

import com.intellij.util.ui.JBFont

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

/*
 * Converts color settings to and from stored text. toString always writes eight hex digits, while
 * fromString gives null for blank or non-hex text.
 */
package com.github.cyvotia.settings

import com.intellij.util.xmlb.Converter
import java.awt.Color

/**
 * Stores a color setting as its RGBA value in hex (`#RRGGBBAA`).
 */
class ColorConverter : Converter<Color>() {
    override fun fromString(value: String): Color? {
        val hex = value.trim().removePrefix("#")
        if (hex.isEmpty()) return null
        return runCatching {
            val v = hex.toLong(16)
            // Example: "#11223380" gives red 0x11, green 0x22, blue 0x33 and alpha 0x80. Six or
            // fewer digits go to Color(int), which makes the color opaque.
            if (hex.length > 6) Color((v shr 24).toInt() and 0xFF, (v shr 16).toInt() and 0xFF, (v shr 8).toInt() and 0xFF, v.toInt() and 0xFF)
            else Color(v.toInt())
        }.getOrNull()
    }

    override fun toString(value: Color): String =
        "#%02X%02X%02X%02X".format(value.red, value.green, value.blue, value.alpha)
}

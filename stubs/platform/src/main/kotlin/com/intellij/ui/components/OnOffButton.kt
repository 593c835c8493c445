// Stand-in for the IntelliJ Platform's OnOffButton: a plain host implementation, not the real platform.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JToggleButton

/** A switch: a rounded track with a knob on the left (off) or right (on). */
open class OnOffButton : JToggleButton() {
    var onText: String = "ON"
    var offText: String = "OFF"

    init { isBorderPainted = false; isContentAreaFilled = false; isFocusPainted = false; isOpaque = false }

    override fun getPreferredSize(): Dimension = if (isPreferredSizeSet) super.getPreferredSize() else Dimension(32, 18)

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val h = minOf(height, 18); val w = minOf(width, 32); val y = (height - h) / 2
            g2.color = if (isSelected) Color(0x3574F0) else Color(0xC9CCD6)
            g2.fillRoundRect(0, y, w, h, h, h)
            g2.color = Color.WHITE
            val d = h - 4
            g2.fillOval(if (isSelected) w - d - 2 else 2, y + 2, d, d)
        } finally { g2.dispose() }
    }
}

package com.github.cyvotia.ui.component

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.border.EmptyBorder

/**
 * Pads a component by the given insets and outlines it with a 1-pixel rounded rectangle in [color]
 * (corner arc [radius]), so a label with a background reads as a button.
 */
class RoundEmptyBorder(
    private val color: Color,
    private val radius: Int,
    top: Int,
    left: Int,
    bottom: Int,
    right: Int,
) : EmptyBorder(top, left, bottom, right) {
    override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {
        val g2 = (g ?: return).create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = color
        g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius)
        g2.dispose()
    }
}

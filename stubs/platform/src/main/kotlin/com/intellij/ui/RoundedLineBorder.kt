// Stand-in for the IntelliJ Platform's RoundedLineBorder: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.border.LineBorder

/** A line border with rounded corners of [arcSize] and the given [thickness]. */
open class RoundedLineBorder @JvmOverloads constructor(color: Color, private val arcSize: Int = 1, thickness: Int = 1) :
    LineBorder(color, thickness) {

    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = lineColor
            g2.stroke = BasicStroke(thickness.toFloat())
            val off = thickness / 2
            g2.drawRoundRect(x + off, y + off, width - thickness, height - thickness, arcSize, arcSize)
        } finally { g2.dispose() }
    }

    override fun getBorderInsets(c: Component?, insets: Insets): Insets {
        insets.set(thickness, thickness, thickness, thickness)
        return insets
    }
}

// Stand-in helper of the plain IntelliJ Platform host (not the real platform): the small placeholder icons of AllIcons.
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A [size]-pixel icon painted in code: a [shape] in [color], or a short [mark] text when given. */
class PaintedIcon @JvmOverloads constructor(
    val name: String,
    private val shape: Shape = Shape.SQUARE,
    private val color: Color = Color(0x6C707E),
    private val mark: String? = null,
    private val size: Int = 16,
) : Icon {
    enum class Shape { SQUARE, CIRCLE, ARROW_DOWN, ARROW_RIGHT, ARROW_UP, ARROW_LEFT, CROSS, PLUS, MINUS, CHECK, FOLDER, PAGE, GEAR, LENS, TRIANGLE }

    /**
     * The width and height are raw pixels with no UI scaling applied, whereas the platform's own
     * icons report sizes scaled to the IDE's current scale.
     */
    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size
    override fun toString(): String = "PaintedIcon($name)"

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.translate(x, y)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = if (c != null && !c.isEnabled) Color(color.red, color.green, color.blue, 100) else color
            g2.stroke = BasicStroke(1.5f)
            val s = size; val m = s / 4; val e = s - m
            if (mark != null) {
                g2.font = Font(Font.DIALOG, Font.BOLD, (s * 0.7).toInt())
                val fm = g2.fontMetrics
                g2.drawString(mark, (s - fm.stringWidth(mark)) / 2, (s + fm.ascent - fm.descent) / 2)
                return
            }
            when (shape) {
                Shape.SQUARE -> g2.drawRoundRect(2, 2, s - 5, s - 5, 3, 3)
                Shape.CIRCLE -> g2.fillOval(2, 2, s - 4, s - 4)
                Shape.ARROW_DOWN -> g2.drawPolyline(intArrayOf(m, s / 2, e), intArrayOf(s / 2 - 2, s / 2 + 2, s / 2 - 2), 3)
                Shape.ARROW_UP -> g2.drawPolyline(intArrayOf(m, s / 2, e), intArrayOf(s / 2 + 2, s / 2 - 2, s / 2 + 2), 3)
                Shape.ARROW_RIGHT -> g2.drawPolyline(intArrayOf(s / 2 - 2, s / 2 + 2, s / 2 - 2), intArrayOf(m, s / 2, e), 3)
                Shape.ARROW_LEFT -> g2.drawPolyline(intArrayOf(s / 2 + 2, s / 2 - 2, s / 2 + 2), intArrayOf(m, s / 2, e), 3)
                Shape.CROSS -> { g2.drawLine(m, m, e, e); g2.drawLine(m, e, e, m) }
                Shape.PLUS -> { g2.drawLine(s / 2, m, s / 2, e); g2.drawLine(m, s / 2, e, s / 2) }
                Shape.MINUS -> g2.drawLine(m, s / 2, e, s / 2)
                Shape.CHECK -> g2.drawPolyline(intArrayOf(m - 1, s / 2 - 1, e + 1), intArrayOf(s / 2, e - 1, m), 3)
                Shape.FOLDER -> { g2.drawRect(2, 5, s - 5, s - 8); g2.drawLine(2, 4, 6, 4) }
                Shape.PAGE -> { g2.drawRect(3, 2, s - 7, s - 5); g2.drawLine(5, 6, s - 6, 6); g2.drawLine(5, 9, s - 6, 9) }
                Shape.GEAR -> { g2.drawOval(4, 4, s - 9, s - 9); g2.drawLine(s / 2, 1, s / 2, 3); g2.drawLine(s / 2, s - 3, s / 2, s - 1); g2.drawLine(1, s / 2, 3, s / 2); g2.drawLine(s - 3, s / 2, s - 1, s / 2) }
                Shape.LENS -> { g2.drawOval(2, 2, s / 2 + 1, s / 2 + 1); g2.drawLine(s / 2 + 2, s / 2 + 2, e + 1, e + 1) }
                Shape.TRIANGLE -> { g2.drawPolygon(intArrayOf(s / 2, e + 1, m - 1), intArrayOf(2, e + 1, e + 1), 3); g2.drawLine(s / 2, 6, s / 2, 9); g2.drawLine(s / 2, 11, s / 2, 11) }
            }
        } finally { g2.dispose() }
    }
}

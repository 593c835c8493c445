package com.github.cyvotia.ui.component

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Shape
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.border.LineBorder

/**
 * A [LineBorder] with rounded corners.
 */
class RoundLineBorder(
    color: Color,
    thickness: Int = 1,
    roundedCorners: Boolean = false,
    private val radius: Int = thickness,
) : LineBorder(color, thickness, roundedCorners) {

    /**
     * Paints the border for the specified component
     * with the specified position and size.
     *
     * @param component  the component for which this border is being painted
     * @param graphics   the paint graphics
     * @param x          the x position of the painted border
     * @param y          the y position of the painted border
     * @param width      the width of the painted border
     * @param height     the height of the painted border
     */
    override fun paintBorder(component: Component?, graphics: Graphics?, x: Int, y: Int, width: Int, height: Int) {
        val thickness = this.thickness
        // A zero or negative thickness, or a non-2D graphics context, paints nothing.
        if (thickness > 0 && graphics is Graphics2D) {
            val old = graphics.color
            graphics.color = lineColor
            val offs = thickness
            // The inner shape is inset by thickness on every side. For example, 100x40 with
            // thickness 2 gives an inner 96x36 at (x+2, y+2).
            val size = offs + offs
            val outer: Shape
            val inner: Shape
            if (roundedCorners) {
                // The same arc is used for both shapes, and radius defaults to thickness.
                val arc = radius.toFloat()
                outer = RoundRectangle2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), arc, arc)
                inner = RoundRectangle2D.Float((x + offs).toFloat(), (y + offs).toFloat(), (width - size).toFloat(), (height - size).toFloat(), arc, arc)
            } else {
                outer = Rectangle2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())
                inner = Rectangle2D.Float((x + offs).toFloat(), (y + offs).toFloat(), (width - size).toFloat(), (height - size).toFloat())
            }
            // Even-odd winding fills only the ring between the outer and inner shapes, so the
            // component's interior is left unpainted.
            val path = Path2D.Float(Path2D.WIND_EVEN_ODD)
            path.append(outer, false)
            path.append(inner, false)
            graphics.fill(path)
            // Restores the caller's color so later painting is not tinted by the border.
            graphics.color = old
        }
    }
}

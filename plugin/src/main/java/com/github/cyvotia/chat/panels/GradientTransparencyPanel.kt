/*
 * Paints a vertical fade from the theme background, opaque at the bottom, to transparent at the
 * top, scaled by a fixed opacity. The panel is non-opaque, so whatever lies behind shows through,
 * and mouse interactions are locked when it is built.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.ui.component.lockMouseInteractions
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.JPanel

class GradientTransparencyPanel(private val opacity: Float = 1.0f) : JPanel() {

    init {
        // Make the panel background transparent - it won't paint anything by default
        isOpaque = false

        // Lock mouse interactions
        lockMouseInteractions(this)
    }

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        // Painting uses a copy, so composite and paint changes don't leak to later painting.
        val g2d = g.create() as java.awt.Graphics2D

        val w = width
        val h = height

        // Get IDE theme background color
        val bgColor = JBColor.background()

        // Create opaque gradient from bottom to transparent at top
        val gradientPaint = java.awt.GradientPaint(
            0f, h.toFloat(), // start point (bottom)
            Color(bgColor.red, bgColor.green, bgColor.blue, 255), // start color (opaque)
            0f, 0f, // end point (top)
            Color(bgColor.red, bgColor.green, bgColor.blue, 0) // end color (transparent)
        )

        // Apply overall dimming from opacity control
        val composite = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, opacity)
        // Opacity must lie in 0..1 or getInstance throws; 0.5 halves every alpha.
        g2d.composite = composite

        // Draw the gradient rect
        g2d.paint = gradientPaint
        g2d.fillRect(0, 0, w, h)

        g2d.dispose()
    }
}

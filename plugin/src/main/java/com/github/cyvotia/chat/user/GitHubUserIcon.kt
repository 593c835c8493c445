/*
 * Paints the label's icon at full opacity on a copy of the graphics context, then draws a faint
 * circle around the label's center on top of it.
 */
package com.github.cyvotia.chat.user

import java.awt.AlphaComposite
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.Icon
import javax.swing.JLabel

/**
 * Provides a GitHubUserIcon using Avatar image.
 */
@Suppress("UseJBColor")
class GitHubUserIcon(icon: Icon) : JLabel(icon) {
    override fun paintComponent(g: Graphics?) {
        // Works on a copy so that the composite and rendering hint changes never reach the
        // caller's graphics.
        val g2d = g?.create() as Graphics2D

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        var alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f)
        g2d.composite = alpha

        super.paintComponent(g2d)

        alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f)
        g2d.composite = alpha

        val radius = 12
        // Top-left is the center minus 12 on each axis, and the size is 23. In a 24x24 label, the
        // circle therefore spans pixels 0 to 23.
        g2d.drawOval((width / 2 - radius), (height / 2 - radius), (2 * radius - 1), (2 * radius - 1))

        g2d.dispose()
    }
}

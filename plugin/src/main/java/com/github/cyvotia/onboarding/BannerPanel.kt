/*
 * Provides a borderless, opaque GridBagLayout panel whose background is painted as a solid black
 * rectangle.
 */
package com.github.cyvotia.onboarding

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.JPanel

class BannerPanel : JPanel(GridBagLayout()) {

    init {
        isOpaque = true

        border = BorderFactory.createEmptyBorder()
    }

    override fun paintComponent(g: Graphics) {
        // Drawing on a copy keeps the rendering hint and colour out of the shared Graphics, and
        // the finally block disposes the copy.
        val g2d = g.create() as Graphics2D

        // Enable anti-aliasing for smooth edges
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        try {
            // Fill the whole panel with black
            g2d.color = Color.black
            g2d.fillRect(0, 0, width, height)
        } finally {
            g2d.dispose()
        }
    }
}

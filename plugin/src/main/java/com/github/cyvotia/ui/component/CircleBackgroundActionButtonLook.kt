/*
 * Paints action buttons as a coloured disc with the icon drawn on top, optionally shrunk. Each
 * paint works on a copy of the Graphics, so the hint, colour and transform don't carry over to
 * later painting.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Paints a filled circle of [radius] behind the button (active color while enabled), no border,
 * and the icon shrunk by [scale]; [offset] places the shrunk icon inside its full-size box (0.5 = centered).
 */
class CircleBackgroundActionButtonLook(
    private val radius: Int,
    private val activeBackground: Color,
    private val inactiveBackground: Color,
    private val scale: Double = 1.0,
    private val offset: Double = 0.0,
) : ActionButtonLook() {
    override fun paintBackground(g: Graphics, component: JComponent, state: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = if (component.isEnabled) activeBackground else inactiveBackground
            // The radius is scaled for the screen. At scale 1, radius 10 gives a 20-pixel disc,
            // placed at x 4 in a button 28 pixels wide.
            val diameter = JBUI.scale(radius * 2)
            g2.fillOval((component.width - diameter) / 2, (component.height - diameter) / 2, diameter, diameter)
        } finally {
            g2.dispose()
        }
    }

    override fun paintBorder(g: Graphics, component: JComponent, state: Int) {}

    override fun paintIcon(g: Graphics, actionButton: ActionButtonComponent, icon: Icon) {
        val g2 = g.create() as Graphics2D
        try {
            // With button 24, icon 16, scale 0.5 and offset 0.5, x = 4 + 16·0.5·0.5 = 8, so the
            // 8-pixel icon spans 8 to 16 and sits centred. Offset 0 pins it to the full box's
            // top-left.
            val x = (actionButton.getWidth() - icon.iconWidth) / 2 + icon.iconWidth * (1 - scale) * offset
            val y = (actionButton.getHeight() - icon.iconHeight) / 2 + icon.iconHeight * (1 - scale) * offset
            g2.translate(x, y)
            g2.scale(scale, scale)
            icon.paintIcon(actionButton as? JComponent, g2, 0, 0)
        } finally {
            g2.dispose()
        }
    }
}

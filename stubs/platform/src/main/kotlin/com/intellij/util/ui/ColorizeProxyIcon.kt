// Stand-in for the IntelliJ Platform's ColorizeProxyIcon: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.image.BufferedImage
import javax.swing.Icon

/** Paints a base icon with all its pixels tinted in one colour (alpha kept). */
abstract class ColorizeProxyIcon(protected val baseIcon: Icon) : Icon {
    abstract fun getColor(): Color
    override fun getIconWidth(): Int = baseIcon.iconWidth
    override fun getIconHeight(): Int = baseIcon.iconHeight
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val w = maxOf(1, iconWidth); val h = maxOf(1, iconHeight)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g2 = img.createGraphics()
        baseIcon.paintIcon(c, g2, 0, 0)
        g2.composite = AlphaComposite.SrcIn
        g2.color = getColor()
        g2.fillRect(0, 0, w, h)
        g2.dispose()
        g.drawImage(img, x, y, null)
    }

    class Simple(baseIcon: Icon, private val color: Color) : ColorizeProxyIcon(baseIcon) {
        override fun getColor(): Color = color
    }
}

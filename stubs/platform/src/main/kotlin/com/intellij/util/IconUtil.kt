// Stand-in for the IntelliJ Platform's IconUtil: a plain host implementation, not the real platform.
package com.intellij.util

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import kotlin.math.roundToInt

object IconUtil {
    /** [icon] drawn [scale] times its size. */
    @JvmStatic
    fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = object : Icon {
        override fun getIconWidth(): Int = (icon.iconWidth * scale).roundToInt()
        override fun getIconHeight(): Int = (icon.iconHeight * scale).roundToInt()
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                g2.translate(x, y)
                g2.scale(scale.toDouble(), scale.toDouble())
                icon.paintIcon(c, g2, 0, 0)
            } finally {
                g2.dispose()
            }
        }
    }
}

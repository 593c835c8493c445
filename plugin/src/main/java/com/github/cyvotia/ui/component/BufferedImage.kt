package com.github.cyvotia.ui.component

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/** The image drawn into a square of size × size pixels, smoothly scaled. */
fun BufferedImage.scale(size: Int): BufferedImage {
    val scaled = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val graphics = scaled.createGraphics()
    try {
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.drawImage(this, 0, 0, size, size, null)
    } finally {
        graphics.dispose()
    }
    return scaled
}

/** The image scaled to size × size pixels, as an icon. */
fun BufferedImage.toScaledIcon(size: Int): Icon = ImageIcon(scale(size))

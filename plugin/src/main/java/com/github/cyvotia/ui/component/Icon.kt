/*
 * Icon helpers that cast to ScalableIcon, scale to a target width, and paint into an image.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.util.ScalableIcon
import java.awt.image.BufferedImage
import javax.swing.Icon

val Icon.asScalableIcon: ScalableIcon
    get() = this as ScalableIcon

fun Icon.scaleToWidth(width: Float): Icon {
    // The width is truncated, so asking for 16.7 on a 16-pixel icon returns it unscaled.
    return if (width.toInt() == this.iconWidth) {
        this
    }
    else {
        // One factor scales both sides, so 32 / 16 gives 2 and doubles the height too.
        this.asScalableIcon.scale(width / this.iconWidth)
    }
}

fun Icon.scaleToWidth(width: Int): Icon {
    return this.scaleToWidth(width.toFloat())
}

fun Icon.toBufferedImage(): BufferedImage {
    val bufferedImage = BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB)
    bufferedImage.createGraphics()?.let { graphics ->
        this.paintIcon(null, graphics, 0, 0)
        graphics.dispose()
    }
    return bufferedImage
}

// Stand-in for the IntelliJ Platform's ImageUtil: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

object ImageUtil {
    /**
     * Sizes below 1 are raised to 1, where BufferedImage itself throws for them.
     */
    @JvmStatic fun createImage(width: Int, height: Int, type: Int): BufferedImage =
        BufferedImage(maxOf(1, width), maxOf(1, height), type)

    @JvmStatic fun applyQualityRenderingHints(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
    }
}

/*
 * Produces rounded copies of an image as new ARGB images and leaves the source untouched.
 * roundedCorners and roundV2 both paint a shape first, then composite the picture so that only
 * pixels inside the shape survive. round delegates to roundedCorners.
 */
package com.github.cyvotia.chat.formatting

import com.intellij.ui.JBColor
import com.intellij.util.ui.ImageUtil
import java.awt.AlphaComposite
import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

fun BufferedImage.roundedCorners(cornerRadius: Int): BufferedImage {
    val output = ImageUtil.createImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g2 = output.createGraphics()
    // The white shape sets the alpha, then SrcAtop draws the image only where that alpha exists,
    // so the corners stay transparent.
    g2.composite = AlphaComposite.Src
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = JBColor.WHITE
    g2.fill(
            RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat())
    )

    g2.composite = AlphaComposite.SrcAtop
    g2.drawImage(this, 0, 0, null)
    g2.dispose()
    return output
}

fun BufferedImage.roundV2(diameter: Int): BufferedImage {
    val mask = ImageUtil.createImage(diameter, diameter, BufferedImage.TYPE_INT_ARGB)
    var g2d = mask.createGraphics()
    ImageUtil.applyQualityRenderingHints(g2d)
    g2d.fillOval(0, 0, diameter - 1, diameter - 1)
    g2d.dispose()

    val masked = ImageUtil.createImage(diameter, diameter, BufferedImage.TYPE_INT_ARGB)
    g2d = masked.createGraphics()
    ImageUtil.applyQualityRenderingHints(g2d)
    g2d.drawImage(this.getScaledInstance(diameter, diameter, Image.SCALE_SMOOTH), 0, 0, null)

    // DST_IN keeps the scaled image only where the oval mask is opaque.
    g2d.composite = AlphaComposite.getInstance(AlphaComposite.DST_IN)
    g2d.drawImage(mask, 0, 0, null)
    g2d.dispose()

    return masked
}
fun BufferedImage.round(): BufferedImage {
    // The arc value is a width, so a 100-pixel-wide image gets corners of radius 25, not a circle.
    val corners = this.width / 2
    return roundedCorners(corners)
}

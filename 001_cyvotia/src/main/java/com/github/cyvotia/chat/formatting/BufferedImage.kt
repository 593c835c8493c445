/*
 * Clips images to rounded shapes by painting an opaque rounded mask into a new ARGB image, then
 * drawing the source only where the mask is opaque.
 */
package com.github.cyvotia.chat.formatting

import com.intellij.ui.JBColor
import com.intellij.util.ui.ImageUtil

import java.awt.AlphaComposite
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/**
 * Creates a new [BufferedImage] with rounded corners.
 *
 * @param cornerRadius The radius of the rounded corners.
 * @return The new [BufferedImage] with rounded corners.
 */
fun BufferedImage.roundedCorners(cornerRadius: Int): BufferedImage {
    val output = ImageUtil.createImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g2 = output.createGraphics()
    g2.composite = AlphaComposite.Src
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = JBColor.WHITE
    // The arc arguments are diameters, so when cornerRadius equals the width, as round passes it,
    // a 48×48 image becomes a 48-pixel circle.
    g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat()))
    // SrcAtop keeps the mask's alpha and takes colour from the source, so pixels outside the
    // rounded rectangle stay transparent.
    g2.composite = AlphaComposite.SrcAtop
    g2.drawImage(this, 0, 0, null)
    g2.dispose()
    return output
}

/** Rounds [BufferedImage] corners, such that the corner radius is equal to the image's width. */
fun BufferedImage.round() = roundedCorners(width)

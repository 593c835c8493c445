/*
 * Clips an image to rounded corners by painting an antialiased white rounded rectangle into a
 * fresh ARGB image as a mask. The source is then drawn with SrcAtop, so only pixels over the mask
 * keep colour and the corners stay transparent.
 */
@file:JvmName("BufferedImageKt")

package com.github.cyvotia.chat.formatting

import com.intellij.ui.JBColor
import com.intellij.util.ui.ImageUtil
import java.awt.AlphaComposite
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

fun BufferedImage.roundedCorners(cornerRadius: Int): BufferedImage {
    val output = ImageUtil.createImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g2 = output.createGraphics()

    g2.composite = AlphaComposite.Src
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = JBColor.WHITE
    g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat()))

    g2.composite = AlphaComposite.SrcAtop
    g2.drawImage(this, 0, 0, null)

    g2.dispose()
    return output
}

/**
 * An arc as wide as the image turns a square image into a circle.
 */
fun BufferedImage.round(): BufferedImage = roundedCorners(this.width)

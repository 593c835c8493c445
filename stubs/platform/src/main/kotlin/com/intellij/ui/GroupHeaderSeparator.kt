// Stand-in for the IntelliJ Platform's GroupHeaderSeparator: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.UIManager

/** A one-pixel horizontal line with [labelInsets] around it, optionally followed by a caption. */
open class GroupHeaderSeparator(private val labelInsets: Insets) : JComponent() {
    var caption: String? = null
        set(value) { field = value; revalidate(); repaint() }

    init { isOpaque = false }

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val fm = getFontMetrics(font ?: UIManager.getFont("Label.font"))
        val captionHeight = if (caption.isNullOrEmpty()) 0 else fm.height
        val w = if (caption.isNullOrEmpty()) 0 else fm.stringWidth(caption)
        return Dimension(w + labelInsets.left + labelInsets.right, 1 + captionHeight + labelInsets.top + labelInsets.bottom)
    }

    override fun paintComponent(g: Graphics) {
        g.color = UIManager.getColor("Separator.foreground") ?: JBColor.GRAY
        g.fillRect(labelInsets.left, labelInsets.top, width - labelInsets.left - labelInsets.right, 1)
        val c = caption
        if (!c.isNullOrEmpty()) {
            g.font = font ?: UIManager.getFont("Label.font")
            g.color = UIManager.getColor("Label.disabledForeground") ?: JBColor.GRAY
            g.drawString(c, labelInsets.left, labelInsets.top + 1 + g.fontMetrics.ascent)
        }
    }
}

package com.github.cyvotia.ui.component

import java.awt.Graphics
import javax.swing.JLabel

/**
 * A label for paths: when its width is too small for the text, the start of the text is cut off (shown as "…"),
 * so the end of the path (the nearest folders) stays visible.
 */
class TruncateLeftLabel(private val fullText: String) : JLabel(fullText) {

    init {
        toolTipText = fullText
    }

    override fun paintComponent(g: Graphics) {
        val available = width - insets.left - insets.right
        val metrics = getFontMetrics(font)
        super.setText(
            if (available <= 0 || metrics.stringWidth(fullText) <= available) fullText
            else {
                var start = 0
                while (start < fullText.length && metrics.stringWidth(ELLIPSIS + fullText.substring(start)) > available) start++
                ELLIPSIS + fullText.substring(start)
            }
        )
        super.paintComponent(g)
    }

    private companion object {
        const val ELLIPSIS = "\u2026"
    }
}

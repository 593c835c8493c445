/*
 * Paints the chat input's bottom toolbar as a filled path that follows the panel's current width
 * and height, with its two lower corners cut in by `arc` pixels. It uses the toolbar background
 * colour and keeps the base border-layout panel for child buttons.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.JPanel

internal class CopilotChatInputToolBarPanel(
    private val arc: Double = 2.0,
) : JPanel(BorderLayout()) {

    init {
        isOpaque = true
        background = Style.Colors.InputArea.toolBarBackground
        border = Style.Borders.chatInputControlPanelBorder
    }

    override fun paintComponent(g: Graphics) {
        (g.create() as Graphics2D).apply {
            // The hint is set on the copy from `g.create()`, so anti-aliasing does not carry over
            // to the caller's Graphics or to child painting.
            setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )

            try {
                color = Style.Colors.InputArea.toolBarBackground
                val shape = Path2D.Double().apply {
                    // Start at top
                    moveTo(0.0, 0.0)
                    lineTo(width.toDouble(), 0.0)

                    // The right edge stops `arc` above the bottom. With height 30 and arc 2.0 it
                    // ends at y 28, and the corner segment then joins it to (width - 2, 30).
                    lineTo(width.toDouble(), height - arc)
                    // Bottom right corner
                    curveTo(
                        width.toDouble(),
                        height - arc,
                        width - arc,
                        height.toDouble(),
                        width - arc,
                        height.toDouble(),
                    )

                    // This mirrors the right side: the bottom edge stops `arc` short of x 0 so the
                    // left corner segment can climb back to y = height - arc.
                    lineTo(arc, height.toDouble())
                    // Bottom left corner
                    curveTo(
                        arc,
                        height.toDouble(),
                        0.0,
                        height - arc,
                        0.0,
                        height - arc,
                    )

                    lineTo(0.0, 0.0)
                    closePath()
                }
                fill(shape)
            } finally {
                // The copied Graphics is released in `finally` so it is freed even if building or
                // filling the path throws.
                dispose()
            }
        }
    }
}

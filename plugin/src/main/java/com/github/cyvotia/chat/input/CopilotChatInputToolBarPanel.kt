/*
 * A toolbar panel that fills itself with the toolbar background in a shape with square top corners
 * and bottom corners rounded by arc. The shape is a path of straight edges plus two cubic curves,
 * and it is painted on a disposable copy of the graphics.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.geom.Path2D

import javax.swing.JPanel

class CopilotChatInputToolBarPanel(private val arc: Double = 2.0) : JPanel(GridBagLayout()) {
    init {
        isOpaque = true
        background = Style.Colors.InputArea.ToolBarBackground
        border = Style.Borders.ChatInputControlPanelBorder
    }

    override fun paintComponent(g: Graphics) {
        (g.create() as Graphics2D).apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            try {
                color = Style.Colors.InputArea.ToolBarBackground
                val shape = Path2D.Double().apply {
                    moveTo(0.0, 0.0)
                    lineTo(width.toDouble(), 0.0)
                    lineTo(width.toDouble(), height.toDouble() - arc)
                    // Both control points sit at the corner's ends, bending the edge inward. With
                    // arc 2, width 100 and height 30, it runs from (100,28) to (98,30).
                    curveTo(
                        width.toDouble(), height.toDouble() - arc,
                        width.toDouble() - arc, height.toDouble(),
                        width.toDouble() - arc, height.toDouble()
                    )
                    lineTo(arc, height.toDouble())
                    curveTo(
                        arc, height.toDouble(),
                        0.0, height.toDouble() - arc,
                        0.0, height.toDouble() - arc
                    )
                    lineTo(0.0, 0.0)
                    closePath()
                }
                fill(shape)
            } finally {
                dispose()
            }
        }
    }
}

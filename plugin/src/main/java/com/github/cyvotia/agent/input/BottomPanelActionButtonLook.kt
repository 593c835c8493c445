/*
 * Paints the bottom-bar action buttons of the input panel as an outlined rounded rectangle with no
 * background fill. The public paintBorder picks a color and stroke width from the button state and
 * trims the component's insets. It then passes that area to a private ring painter, which the
 * inherited paintLookBorder override also reaches with the thin width. The ring is an even-odd
 * path of two nested rounded rectangles, so only the band between them is filled.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.style.Style
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil
import com.intellij.openapi.actionSystem.impl.IdeaActionButtonLook
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent

internal class BottomPanelActionButtonLook : IdeaActionButtonLook() {
    @Suppress("LocalVariableName")
    override fun paintBorder(g: Graphics, component: JComponent, state: Int) {
        // State values -1 and 2 get the focus color and the thicker BW width. Every other state
        // gets the references border color and the thinner LW width.
        when (state) {
            -1, 2 -> {
                paintBorder(
                    g = g,
                    component = component,
                    color = JBUI.CurrentTheme.Focus.focusColor(),
                    thick = DarculaUIUtil.BW.float
                )
            }

            else -> {
                paintBorder(
                    g = g,
                    component = component,
                    color = Style.Colors.InputArea.References.Border,
                    thick = DarculaUIUtil.LW.float
                )
            }
        }
    }

    private fun paintBorder(g: Graphics, component: JComponent, color: Color, thick: Float) {
        val rect = Rectangle(component.size)
        JBInsets.removeFrom(rect, component.insets)
        paintLookBorder(g, rect, color, thick)
    }

    override fun paintLookBorder(g: Graphics, rect: Rectangle, color: Color) {
        paintLookBorder(g, rect, color, DarculaUIUtil.LW.float)
    }

    private fun paintLookBorder(g: Graphics, rect: Rectangle, color: Color, thick: Float) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            g2.color = color

            var outer = Path2D.Float(Path2D.WIND_EVEN_ODD)
            var arc = buttonArc.float
            // The inner corner arc is the outer arc minus the ring thickness, floored at zero. For
            // example, an arc of 8 and a thickness of 2 give an inner arc of 6, which keeps the
            // band even around the corners.
            var deltaArc = (arc - thick).coerceAtLeast(0f)

            outer = outer.apply {
                append(RoundRectangle2D.Float(rect.x.toFloat(), rect.y.toFloat(), rect.width.toFloat(), rect.height.toFloat(), arc, arc), false)
                // The inner rectangle is inset by thick on every side, so its width and height
                // shrink by twice thick.
                append(RoundRectangle2D.Float(rect.x.toFloat() + thick, rect.y.toFloat() + thick, rect.width.toFloat() - thick * 2, rect.height.toFloat() - thick * 2, deltaArc, deltaArc), false)
            }

            g2.fill(outer)
        } finally {
            g2.dispose()
        }
    }

    /**
     * Left empty so that only the border ring is painted and no background fill is drawn.
     */
    override fun paintLookBackground(g: Graphics, rect: Rectangle, color: Color) {
        // expected to be empty, do not remove
    }
}

/*
 * Shows a rounded "Back" label button that calls setChatSession() on the controller's component
 * when left-clicked. One mouse adapter is attached to the panel and, through inAllChildren, to its
 * children, so hovering or clicking the label acts like hovering the panel. Entering sets the
 * theme's hover background and leaving clears it. paintComponent fills whatever background is
 * current as a rounded rectangle.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.icons.AllIcons
import com.intellij.util.ui.JBUI

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JLabel
import javax.swing.JPanel

class BackToCurrentSessionButton(
    private val sessionController: ChatSessionController
) : JPanel() {

    private val mouseAdapter = object : MouseAdapter() {

        override fun mouseEntered(e: MouseEvent?) {
            background = JBUI.CurrentTheme.ActionButton.hoverBackground()
            revalidate()
            repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            // With a null background, the color painted is the one Swing inherits from the parent.
            background = null
            revalidate()
            repaint()
        }

        override fun mouseClicked(e: MouseEvent?) {
            // Only the primary button acts, and a null event does nothing.
            if (e?.button == MouseEvent.BUTTON1) {
                sessionController.component.setChatSession()
            }
        }
    }

    init {
        add(
            JLabel(
                "Back",
                AllIcons.Actions.Back,
                JLabel.LEFT
            )
        )

        addMouseListener(mouseAdapter)
        // This must run after the label is added so that the label also gets the listener.
        inAllChildren {
            it.addMouseListener(mouseAdapter)
        }
    }

    override fun paintComponent(g: Graphics) {
        // Painting is done on a copy of the Graphics so the antialiasing hint does not leak into
        // other painting. The copy is disposed at the end.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        g2.color = background
        // The corners are rounded with an arc width and height of 6.
        g2.fillRoundRect(0, 0, width, height, 6, 6)
        
        g2.dispose()
    }
}

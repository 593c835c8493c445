/*
 * Shows a back label on a panel that gets a rounded hover background and, on a left click, calls
 * setChatSession with no arguments on the session controller's component. The panel and all its
 * children share one mouse listener, so pointing at or clicking the label acts on the panel too.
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
import javax.swing.SwingConstants

/**
 * A button that returns the user to the current chat session.
 */
class BackToCurrentSessionButton(private val sessionController: ChatSessionController) : JPanel() {
    private val mouseAdapter = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            background = JBUI.CurrentTheme.ActionButton.hoverBackground()
            revalidate()
            repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            // With a null background, Swing reports the parent's background, so the rounded fill
            // then matches the surroundings.
            background = null
            revalidate()
            repaint()
        }

        override fun mouseClicked(e: MouseEvent?) {
            if (e != null && e.button == MouseEvent.BUTTON1) {
                sessionController.component.setChatSession()
            }
        }
    }

    init {
        add(JLabel("Back", AllIcons.Actions.Back, SwingConstants.LEFT))
        addMouseListener(mouseAdapter)
        inAllChildren { it.addMouseListener(mouseAdapter) }
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = background
        // Fills a rounded rectangle with 6-pixel arcs in the current background and never calls
        // super.paintComponent, so no square background is painted under it.
        g2.fillRoundRect(0, 0, width, height, 6, 6)
        g2.dispose()
    }
}

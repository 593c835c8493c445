/*
 * Shows one chat reference as an icon followed by a caller-supplied component, in a left-aligned
 * row with a rounded background. One shared mouse adapter is attached to the panel and to the
 * children that inAllChildren visits, so the pointer entering them sets a grey background and
 * leaving clears it. paintComponent then fills a rounded rectangle with whatever background is
 * current.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class ChatReferenceComponent(icon: Icon, val component: Component) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)) {

    private var label: JLabel = JLabel(icon)

    // Highlights the whole reference while the pointer is over it or any of its children
    private val hoverMouseAdapter = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            background = Style.Colors.multiUIGrey3
            revalidate()
            repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            background = null
            revalidate()
            repaint()
        }
    }

    init {
        // Non-opaque, so the parent paints behind the panel and shows through the corners outside
        // the rounded fill.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(6, 5, 6, 5)

        add(label)
        add(component)

        addMouseListener(hoverMouseAdapter)

        // This runs once, during construction, so anything added to the panel later gets no hover
        // listener.
        inAllChildren(this) { child ->
            child.addMouseListener(hoverMouseAdapter)
        }
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = background
        // The 6 by 6 arc gives the rounded corners; the fill covers the whole panel, including the
        // 6 and 5 pixel empty border.
        g2.fillRoundRect(0, 0, width, height, 6, 6)
        g2.dispose()
    }
}

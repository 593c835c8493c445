/*
 * Wraps an icon and a given component in a rounded chip that tints its background while the mouse
 * is over it. One hover listener is added to the panel and, through inAllChildren, to child
 * components, so both enter and exit events reset the tint. When the wrapped component is a
 * FileSystemLabel, a failed open makes the chip replace its contents with a missing-reference
 * warning.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.icons.AllIcons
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

class ChatReferenceComponent(icon: Icon, val component: Component) : JPanel(FlowLayout(
    FlowLayout.LEFT,
    4,
    0
)) {
    private var label: JLabel = JLabel(icon)

    private val hoverMouseAdapter = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            this@ChatReferenceComponent.background = Style.Colors.multiUIGrey3
            this@ChatReferenceComponent.revalidate()
            this@ChatReferenceComponent.repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            // With a null background, Component.getBackground returns the parent's colour, so
            // paintComponent fills with that colour and the chip blends in.
            this@ChatReferenceComponent.background = null
            this@ChatReferenceComponent.revalidate()
            this@ChatReferenceComponent.repaint()
        }
    }

    init {
        // Not opaque, so Swing does not clear the area behind it, and paintComponent's rounded
        // fill alone draws the chip background.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(6, 5, 6, 5)
        add(label)
        add(component)
        addMouseListener(hoverMouseAdapter)
        inAllChildren(this) {
            it.addMouseListener(hoverMouseAdapter)
        }
        // Links the label's failure callback to this chip, so a file that cannot be opened turns
        // into a warning in place.
        if (component is FileSystemLabel) {
            component.onOpenError = ::invalidateReference
        }
    }

    private fun invalidateReference() {
        // This drops the icon and the wrapped component. The new labels do not get the hover
        // listener, but the panel itself keeps it.
        removeAll()
        add(JLabel(AllIcons.General.Warning))
        JLabel("(Missing) Missing reference").let {
            it.foreground = Style.Colors.SECONDARY_TEXT
            add(it)
        }
        revalidate()
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = background
        // Arc width and height of 6 give slightly rounded corners over the full bounds.
        g2.fillRoundRect(0, 0, width, height, 6, 6)
        g2.dispose()
    }
}

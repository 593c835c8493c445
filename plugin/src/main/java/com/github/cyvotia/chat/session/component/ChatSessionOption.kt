/*
 * A clickable row that shows an icon on the left, the main text in the center and optional
 * secondary text on the right. One mouse adapter is attached to the panel and to each child label.
 * Hovering swaps the background to hoverColor and leaving restores backgroundColor. A right click
 * opens contextMenu when one is set, and any other click runs onClick. The panel is non-opaque and
 * paints its own rounded background, plus a selection bar when isSelected is true.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu

class ChatSessionOption(
    icon: Icon,
    var text: String,
    secondaryText: String = "",
    var contextMenu: JPopupMenu? = null,
    private val onClick: () -> Unit = {},
) : JPanel(BorderLayout()) {

    // The setter also assigns the Swing background, so the new color shows at once and is the
    // color mouseExited restores.
    var backgroundColor: Color? = null
        set(value) {
            field = value
            background = value
        }
    var hoverColor: Color? = JBUI.CurrentTheme.List.Hover.background(true)
    val textComponent: JLabel = JLabel(text)
    // Only paintComponent reads this flag, so setting it does not repaint the row on its own.
    var isSelected: Boolean = false

    private val mouseAdapter = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            background = hoverColor
            revalidate()
            repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            background = backgroundColor
            revalidate()
            repaint()
        }

        override fun mouseClicked(e: MouseEvent?) {
            // Right click opens the context menu when there is one; any other click selects the option
            if (contextMenu != null && e != null && e.button == MouseEvent.BUTTON3) {
                contextMenu!!.show(e.component, e.x, e.y)
            } else {
                onClick()
            }
        }
    }

    init {
        // Turning off opacity stops Swing from filling the whole rectangle, which leaves
        // paintComponent to draw the rounded background.
        isOpaque = false

        add(JLabel(icon).apply { border = Style.Borders.chatSessionOptionIconBorder }, BorderLayout.WEST)
        add(textComponent, BorderLayout.CENTER)
        if (secondaryText.isNotEmpty()) {
            add(
                JLabel(secondaryText).apply {
                    foreground = Style.Colors.SECONDARY_TEXT
                    border = Style.Borders.chatSessionOptionSecondaryTextBorder
                },
                BorderLayout.EAST,
            )
        }

        addMouseListener(mouseAdapter)
        // The labels added above get the same adapter, so hovering or clicking the icon or the
        // text acts like hovering or clicking the row itself.
        this.inAllChildren { c -> c.addMouseListener(mouseAdapter) }
        border = Style.Borders.chatSessionOptionBorder
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        g2.color = background
        // The fill starts at x=8, which keeps an 8px strip on the left free for the selection bar
        // painted at x=1..6; with a width of 200 the background spans x=8 to 200.
        g2.fillRoundRect(8, 0, this.width - 8, this.height, 6, 6)
        if (isSelected) {
            g2.color = Style.Colors.SELECTED_CONVERSATION
            g2.fillRoundRect(1, 0, 5, this.height, 4, 4)
        }

        // The Graphics here is a copy from create(), so disposing it keeps the antialias hint and
        // color changes out of the caller's Graphics.
        g2.dispose()
    }
}

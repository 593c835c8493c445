/*
 * Builds the shared chat-reference row: an icon and a text label side by side, bold and recolored
 * on hover, with a rounded outline while the panel has keyboard focus. Subclasses pass the icon
 * and text to the constructor. They must call initialize() from their own init block, which adds
 * the children and listeners. Clicks go to their mouseClicked. Listeners set the hover and focus
 * flags inside runOnEdt, and updateTextStyle and paintComponent read them back.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import com.intellij.util.ui.JBUI

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

abstract class AbstractReferenceComponent(
    private val icon: Icon,
    private val text: String,
) : JPanel(GridBagLayout()) {
    private var hasFocus = false
    private var isHovered = false
    /**
     * Assigned only in initialize(). updateTextStyle runs only from listeners added after that
     * assignment, so it never sees this field uninitialized.
     */
    private lateinit var textLabel: JLabel
    /**
     * The font the label had when created. Hover derives bold from it, and mouse exit restores it.
     */
    private var originalFont: Font? = null

    protected fun initialize() {
        isOpaque = false
        isFocusable = true
        border = BorderFactory.createEmptyBorder(VERTICAL_SPACING, 0, VERTICAL_SPACING, JBUI.scale(5))
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        // Height is pinned to one row plus top and bottom spacing, e.g. 15 + 2 * 2 = 19 pixels at
        // scale 1. The maximum lets the row stretch sideways but never grow taller.
        preferredSize = Dimension(preferredSize.width, ROW_HEIGHT + VERTICAL_SPACING * 2)
        maximumSize = Dimension(Int.MAX_VALUE, ROW_HEIGHT + VERTICAL_SPACING * 2)

        val iconLabel = JLabel(icon).apply {
            isFocusable = false
            border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        }
        add(iconLabel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            gridheight = 1
            anchor = GridBagConstraints.WEST
        })

        textLabel = JLabel(text).apply {
            isFocusable = false
        }
        originalFont = textLabel.font

        // Column 1 takes all extra width (weightx 1.0), so the icon keeps its natural size on the
        // left.
        add(textLabel, GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            gridheight = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        })

        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = this@AbstractReferenceComponent.mouseClicked(e)
            override fun mouseEntered(e: MouseEvent) {
                runOnEdt {
                    isHovered = true
                    updateTextStyle()
                }
            }

            override fun mouseExited(e: MouseEvent) {
                runOnEdt {
                    isHovered = false
                    updateTextStyle()
                }
            }
        })

        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                runOnEdt {
                    hasFocus = true
                    update()
                }
            }

            override fun focusLost(e: FocusEvent) {
                runOnEdt {
                    hasFocus = false
                    update()
                }
            }
        })
    }

    protected abstract fun mouseClicked(e: MouseEvent)

    private fun updateTextStyle() {
        val baseFont = originalFont ?: textLabel.font
        if (isHovered) {
            textLabel.foreground = Style.Colors.ToolCall.HoverTextColor
            textLabel.font = baseFont?.deriveFont(Font.BOLD)
        } else {
            // A null foreground makes the label fall back to its parent's color, undoing the hover
            // color.
            textLabel.foreground = null
            textLabel.font = originalFont
        }
        update()
    }

    /**
     * Draws only the focus outline; Swing paints the labels as children. Painting on a copy keeps
     * the hint and color from leaking. On a 100 x 19 row the outline spans x 1 to 98 and y 1 to
     * 17, one pixel inside the edges.
     */
    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        if (hasFocus) {
            g2.color = Style.Colors.InputArea.FocusedBorder
            g2.drawRoundRect(1, 1, width - 3, height - 3, 6, 6)
        }

        g2.dispose()
    }

    companion object {
        private val ROW_HEIGHT = JBUI.scale(15)
        private val VERTICAL_SPACING = JBUI.scale(2)
    }
}

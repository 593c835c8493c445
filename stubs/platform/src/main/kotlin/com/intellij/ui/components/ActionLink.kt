// Stand-in for the IntelliJ Platform's ActionLink: a plain host implementation, not the real platform.
package com.intellij.ui.components

import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton

/** A button drawn as a hyperlink: link colour, underlined on hover, no frame. */
open class ActionLink() : JButton() {
    constructor(text: String?) : this() { this.text = text }
    constructor(text: String?, perform: (ActionEvent) -> Unit) : this(text) { addActionListener { perform(it) } }

    private var hovered = false
    private var plainText: String? = null

    init {
        isBorderPainted = false
        isContentAreaFilled = false
        isFocusPainted = false
        isOpaque = false
        border = JBUI.Borders.empty()
        margin = JBUI.emptyInsets()
        horizontalAlignment = LEFT
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { hovered = true; foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED; repaint() }
            override fun mouseExited(e: MouseEvent) { hovered = false; foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED; repaint() }
        })
    }

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        if (hovered && !text.isNullOrEmpty()) {
            val fm = g.fontMetrics
            val ins = insets
            val iconShift = icon?.let { it.iconWidth + iconTextGap } ?: 0
            val y = (height + fm.ascent - fm.descent) / 2 + 1
            g.color = foreground
            g.drawLine(ins.left + iconShift, y, ins.left + iconShift + fm.stringWidth(text), y)
        }
    }

    /**
     * The platform sets an external-link arrow icon here, and a drop-down arrow in the next
     * method; this stub clears the icon in both.
     */
    fun setExternalLinkIcon() { setIcon(null) }
    fun setDropDownLinkIcon() { setIcon(null) }
    /**
     * Only stored here; the link never hides when disabled.
     */
    var autoHideOnDisable: Boolean = false
    fun setIconTextGap(icon: Icon?) {}
}

// Stand-in for the IntelliJ Platform's StatusText: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

/** The grey text a component shows while it is empty (e.g. "Search"). */
open class StatusText(private var owner: JComponent? = null) {
    open var text: String = ""
        set(value) { field = value; owner?.repaint() }

    fun setText(text: String?): StatusText { this.text = text ?: ""; return this }
    fun appendText(text: String?): StatusText { this.text += text ?: ""; return this }
    fun clear(): StatusText { text = ""; return this }
    fun attachTo(component: JComponent?) { owner = component }

    /** Paints the text at the top-left inside the owner's insets. */
    fun paint(c: JComponent, g: Graphics) {
        if (text.isEmpty()) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.color = UIUtil.getInactiveTextColor()
            g2.font = c.font
            val ins = c.insets
            val fm = g2.fontMetrics
            g2.drawString(text, ins.left + 2, ins.top + fm.ascent)
        } finally { g2.dispose() }
    }
}

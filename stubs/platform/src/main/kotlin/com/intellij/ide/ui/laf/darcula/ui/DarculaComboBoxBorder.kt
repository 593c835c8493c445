// Stand-in for the IntelliJ Platform's DarculaComboBoxBorder: a plain host implementation, not the real platform.
package com.intellij.ide.ui.laf.darcula.ui

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.border.Border
import javax.swing.plaf.UIResource

/** A rounded one-pixel outline for combo boxes, in the focus color while focused. */
open class DarculaComboBoxBorder : Border, UIResource {
    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val focused = (c as? java.awt.Container)?.let { isFocusedIn(it) } ?: c.hasFocus()
            g2.color = DarculaUIUtil.getOutlineColor(c.isEnabled, focused)
            g2.drawRoundRect(x, y, width - 1, height - 1, 6, 6)
        } finally { g2.dispose() }
    }

    private fun isFocusedIn(c: java.awt.Container): Boolean {
        val owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return false
        return owner === c || javax.swing.SwingUtilities.isDescendingFrom(owner, c)
    }

    override fun getBorderInsets(c: Component): Insets = Insets(2, 4, 2, 2)
    override fun isBorderOpaque(): Boolean = false
}

// Stand-in for the IntelliJ Platform's ActionButtonWithText: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Dimension
import java.awt.Graphics
import java.awt.RenderingHints
import java.awt.Graphics2D

/** An action button that shows the presentation's text to the right of its icon. */
open class ActionButtonWithText(action: AnAction, presentation: Presentation?, place: String, minimumSize: Dimension) :
    ActionButton(action, presentation, place, minimumSize) {

    private val gap = 4

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val base = super.getPreferredSize()
        val text = presentation.text
        if (text.isNullOrEmpty()) return base
        val fm = getFontMetrics(font ?: javax.swing.UIManager.getFont("Label.font"))
        val icon = getIcon()
        val w = (icon?.iconWidth ?: 0) + (if (icon != null) gap else 0) + fm.stringWidth(text) + 12
        return Dimension(maxOf(base.width, w), maxOf(base.height, fm.height + 6))
    }

    override fun paintComponent(g: Graphics) {
        val state = getPopState()
        // A new default look is made on every paint, so a look set through setLook does not change
        // how this button paints; the platform class paints with its configured look.
        val look = com.intellij.openapi.actionSystem.impl.IdeaActionButtonLook()
        look.paintBackground(g, this, state)
        val icon = getIcon()
        var x = 6
        if (icon != null) { icon.paintIcon(this, g, x, (height - icon.iconHeight) / 2); x += icon.iconWidth + gap }
        val text = presentation.text ?: return
        (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = font ?: javax.swing.UIManager.getFont("Label.font")
        g.color = if (isEnabled) foreground ?: java.awt.Color.BLACK else java.awt.Color.GRAY
        val fm = g.fontMetrics
        g.drawString(text, x, (height + fm.ascent - fm.descent) / 2)
    }
}

// Stand-in for the IntelliJ Platform's ActionButtonLook: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionButtonComponent
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.Icon
import javax.swing.JComponent

/** How an action button paints its background, border and icon for a state (normal, popped, pushed, selected). */
abstract class ActionButtonLook {
    abstract fun paintBackground(g: Graphics, component: JComponent, state: Int)
    abstract fun paintBorder(g: Graphics, component: JComponent, state: Int)

    open fun paintIcon(g: Graphics, actionButton: ActionButtonComponent, icon: Icon) {
        val x = (actionButton.getWidth() - icon.iconWidth) / 2
        val y = (actionButton.getHeight() - icon.iconHeight) / 2
        icon.paintIcon(actionButton as? JComponent, g, x, y)
    }

    open fun paintLookBackground(g: Graphics, rect: Rectangle, color: Color) {
        g.color = color
        g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 6, 6)
    }

    open fun paintLookBorder(g: Graphics, rect: Rectangle, color: Color) {
        g.color = color
        g.drawRoundRect(rect.x, rect.y, rect.width - 1, rect.height - 1, 6, 6)
    }

    companion object {
        @JvmField val SYSTEM_LOOK: ActionButtonLook = com.intellij.openapi.actionSystem.impl.IdeaActionButtonLook()
    }
}

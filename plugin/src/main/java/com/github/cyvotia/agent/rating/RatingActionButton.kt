package com.github.cyvotia.agent.rating

import com.github.cyvotia.ui.component.IconActionButton
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Toggleable
import java.awt.Graphics

class RatingActionButton(
    action: AnAction,
) : IconActionButton(action) {
    /**
     * When the action is toggled on, paints only the presentation icon centered within the insets;
     * otherwise falls back to the default painting.
     */
    override fun paintComponent(g: Graphics) {
        val isToggleSelected = Toggleable.isSelected(presentation)
        if (isToggleSelected) {
            // With no icon nothing is painted, and super is not called.
            val icon = presentation.icon ?: return
            val i = insets
            val availableWidth = width - i.left - i.right
            val availableHeight = height - i.top - i.bottom
            // Integer division centers the icon. For example, width 24, insets 2 and icon 16 give
            // x = 2 + (20 - 16) / 2 = 4.
            val x = i.left + (availableWidth - icon.iconWidth) / 2
            val y = i.top + (availableHeight - icon.iconHeight) / 2
            icon.paintIcon(this, g, x, y)
            return
        }
        super.paintComponent(g)
    }
}

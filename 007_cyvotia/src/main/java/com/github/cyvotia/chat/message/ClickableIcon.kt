/*
 * A label that shows one icon, switches to a hover icon while the mouse is over it, and runs a
 * callback on each click. The hover icon defaults to the base icon, so without one nothing visibly
 * changes.
 */
package com.github.cyvotia.chat.message

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel

class ClickableIcon(icon: Icon, onHoverIcon: Icon = icon, toolTipText: String = "", action: () -> Unit = {}) : JLabel(icon) {
    /**
     * Instantiates a new clickable icon.
     *
     * @param icon
     * the icon
     * @param action
     * the action
     */
    init {
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                action()
            }

            override fun mouseEntered(e: MouseEvent?) {
                setIcon(onHoverIcon)
            }

            override fun mouseExited(e: MouseEvent?) {
                setIcon(icon)
            }
        })
        setToolTipText(toolTipText)
    }
}

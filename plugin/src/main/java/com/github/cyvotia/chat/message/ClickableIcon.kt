/*
 * A Swing label that shows an icon, switches to the hover icon while the pointer is over it, and
 * runs an action when clicked.
 */
package com.github.cyvotia.chat.message

import javax.swing.Icon
import javax.swing.JLabel

class ClickableIcon(
    icon: Icon,
    onHoverIcon: Icon = icon,
    toolTipText: String = "",
    action: () -> Unit = {},
) : JLabel(icon) {
    init {
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent?) {
                // Runs on every click, and the default action does nothing.
                action()
            }

            override fun mouseEntered(e: java.awt.event.MouseEvent?) {
                setIcon(onHoverIcon)
            }

            override fun mouseExited(e: java.awt.event.MouseEvent?) {
                // Restores the icon given at construction when the pointer leaves.
                setIcon(icon)
            }
        })
        setToolTipText(toolTipText)
    }
}

/*
 * Makes a JBLabel act as an action button: a click runs the callback and consumes the event, and
 * hovering recolors the label.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Mouse adapter to handle action button interactions with hover effects
 */
class ActionButtonMouseAdapter(
    private val onClick: () -> Unit,
    private val label: JBLabel
) : MouseAdapter() {

    override fun mouseClicked(e: MouseEvent) {
        onClick()
        e.consume()
    }

    override fun mouseEntered(e: MouseEvent) {
        label.foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
    }

    override fun mouseExited(e: MouseEvent) {
        // Exit sets the inactive text color, not whatever color the label had before the hover.
        label.foreground = UIUtil.getInactiveTextColor()
    }
}

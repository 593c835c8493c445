/*
 * Builds one row with a sparkle icon beside a clickable follow-up message. The init block puts the
 * icon in grid column 0 and the text label in column 1 using the two constraint helpers. It then
 * attaches a mouse listener to the label that runs the onClick callback.
 */
package com.github.cyvotia.chat.followup

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.style.Style
import com.intellij.openapi.diagnostic.Logger
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlin.math.ceil

class FollowUpComponent(followUp: ChatFollowUp, onClick: () -> Unit = {}) : JPanel(GridBagLayout()) {

    init {
        val icon = CopilotIcons.Sparkle
        val iconLabel = JLabel(icon)

        add(iconLabel, leftConstraint())

        // Wrapping the message in HTML tags makes the label render it as HTML rather than plain
        // text.
        val linkLabel = JLabel("<HTML>${followUp.message}</HTML>")
        linkLabel.foreground = Style.Colors.followUp
        linkLabel.cursor = Cursor(Cursor.HAND_CURSOR)
        // Pads the text so it lines up vertically with the icon
        val dynamicBottomMargin = (ceil((icon.iconHeight - linkLabel.font.size) / 2.0).toInt()).coerceAtLeast(0)
        // The left inset of 6 separates text from icon. For example, a 16 px icon with a 13 px
        // font gives ceil(3 / 2.0) = 2 at the bottom, and a font taller than the icon clamps the
        // margin to 0.
        linkLabel.border = BorderFactory.createEmptyBorder(0, 6, dynamicBottomMargin, 0)
        linkLabel.verticalAlignment = SwingConstants.CENTER

        // Only the text label listens, so clicks on the icon do nothing.
        linkLabel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Exceptions from onClick are logged here, so they never reach the Swing event
                // thread.
                try {
                    onClick()
                } catch (ex: Exception) {
                    Logger.getInstance(FollowUpComponent::class.java).warn("Follow-up action failed", ex)
                }
            }
        })

        add(linkLabel, rightConstraint())
    }

    // Zero weight keeps the icon at its preferred width.
    private fun leftConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.weightx = 0.0
        c.gridwidth = 1
        c.gridx = 0
        return c
    }

    // Full weight with horizontal fill gives the text all spare width, and REMAINDER closes the
    // row.
    private fun rightConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        c.gridwidth = GridBagConstraints.REMAINDER
        c.gridx = 1
        return c
    }
}

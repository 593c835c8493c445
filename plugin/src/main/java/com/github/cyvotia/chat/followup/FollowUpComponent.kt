/*
 * Builds one clickable follow-up suggestion row: a sparkle icon in a fixed-width left cell and the
 * follow-up message, wrapped in HTML so the label can wrap, in a right cell that takes the rest of
 * the width. A mouse click on the label and an Enter press on the focused panel both run onClick.
 * The panel itself is focusable: gaining focus draws a one-pixel frame in the theme's focus color
 * with six pixels of padding, and losing focus swaps that for the same empty border the label
 * uses.
 */
package com.github.cyvotia.chat.followup

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.style.Style
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.ui.JBUI

import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

import kotlin.math.ceil

class FollowUpComponent(
    followUp: ChatFollowUp,
    private val onClick: () -> Unit = {}
) : JPanel(GridBagLayout()) {
    init {
        // Add sparkle icon
        val icon = CopilotIcons.Sparkle
        val iconLabel = JLabel(icon)
        add(iconLabel, leftConstraint())

        // Add link text
        val linkLabel =
            JLabel(
                "<HTML>${followUp.message}</HTML>"
            )
        linkLabel.foreground = Style.Colors.FollowUp
        linkLabel.cursor = Cursor(Cursor.HAND_CURSOR)

        // Compute border so that the link text is vertically centered with the icon.
        // Note this calls for a bottom margin on the text label, that shifts its base line
        // by the amount needed to center it to the bare icon.
        val dynamicBottomMargin = Math.max(ceil((icon.iconHeight - linkLabel.font.size) / 2.0).toInt(), 0)
        linkLabel.border = BorderFactory.createEmptyBorder(0, 6, dynamicBottomMargin, 0)
        linkLabel.verticalAlignment = SwingConstants.CENTER

        // Add click listener that triggers the callback
        linkLabel.addMouseListener(
            object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    try {
                        // Any Exception from the callback is caught and logged here, so a failed
                        // mouse click is reported without breaking event dispatch.
                        onClick()
                    } catch (ex: Exception) {
                        Logger.getInstance(FollowUpComponent::class.java).warn("Follow-up action failed", ex)
                    }
                }
            }
        )

        this.isFocusable = true

        addFocusListener(
            object : FocusAdapter() {
                override fun focusGained(e: FocusEvent) {
                    border =
                        BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(1, 1, 1, 1, JBUI.CurrentTheme.Focus.focusColor()),
                            BorderFactory.createEmptyBorder(6, 6, 6, 6)
                        )
                }

                override fun focusLost(e: FocusEvent) {
                    // Clear the focus border
                    border = BorderFactory.createEmptyBorder(0, 6, dynamicBottomMargin, 0)
                }
            }
        )

        add(linkLabel, rightConstraint())
    }

    override fun processKeyEvent(e: KeyEvent?) {
        // Only the KEY_PRESSED event for Enter runs the callback, so one press fires it once. The
        // KEY_TYPED and KEY_RELEASED events and all other keys go to the default handling.
        if (e != null && e.keyCode == KeyEvent.VK_ENTER && e.id == KeyEvent.KEY_PRESSED) {
            onClick()
        } else {
            super.processKeyEvent(e)
        }
    }

    private fun leftConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        // A zero weight keeps the icon cell at its natural width.
        c.weightx = .0
        c.gridwidth = 1
        c.gridx = 0
        return c
    }

    private fun rightConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        // The full weight gives all extra width to the text, and REMAINDER makes this the last
        // cell in the row.
        c.weightx = 1.0
        c.gridwidth = GridBagConstraints.REMAINDER
        c.gridx = 1
        return c
    }
}

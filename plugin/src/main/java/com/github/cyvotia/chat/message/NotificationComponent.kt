/*
 * Shows a one-line notice as a row with an icon and an HTML label, both chosen by the notification
 * type. The constructor lays the row out in a GridBagLayout. The icon sits in a fixed-width first
 * column and the label takes the rest of the width.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class NotificationComponent(
    private val message: String,
    private val type: NotificationType = NotificationType.INFO
) : JPanel(GridBagLayout()) {
    init {
        add(JLabel(icon()), leftConstraint())

        val linkLabel: JLabel = JLabel(generateFormattedContent())
        // The 7-pixel empty left border keeps the text from touching the icon.
        linkLabel.border = BorderFactory.createEmptyBorder(0, 7, 0, 0)
        add(linkLabel, rightConstraint())
        border = Style.Borders.DefaultHorizontalBorder
    }

    private fun generateFormattedContent(): String {
        return when (type) {
            NotificationType.INFO -> "<html>$message</html>"
            NotificationType.ERROR -> "<html><font color='#DB5C5C'>$message</font></html>"
        }
    }

    private fun icon() : Icon {
        return when (type) {
            NotificationType.INFO -> AllIcons.General.Information
            NotificationType.ERROR -> AllIcons.General.Error
        }
    }

    private fun leftConstraint() : GridBagConstraints {
        val c: GridBagConstraints = GridBagConstraints()
        c.weightx = 0.0
        c.gridwidth = 1
        c.gridx = 0
        return c
    }

    /**
     * A weightx of 1.0 with HORIZONTAL fill gives all extra width to the label, and REMAINDER ends
     * the grid row after it.
     */
    private fun rightConstraint() : GridBagConstraints {
        val c: GridBagConstraints = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        c.gridwidth = GridBagConstraints.REMAINDER
        c.gridx = 1
        return c

    }
}

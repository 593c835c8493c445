/*
 * Builds a warning banner: a warning icon in a left column and, to its right, the message above a
 * button that opens the plan-upgrade page in the system browser. Three nested GridBagLayout panels
 * carry it: the banner holds contentPanel, which holds leftPanel and rightPanel. The inner panels
 * are non-opaque, so only the opaque banner paints a background behind everything. All layout is
 * wired once in init and nothing changes after construction.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.ui.ClientProperty
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class UpgradeNotificationComponent(
    private val message: String
) : JPanel(GridBagLayout()) {

    private val contentPanel = object : JPanel(GridBagLayout()) {}.apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }

    private val warningIcon = JLabel(AllIcons.General.Warning)
    /**
     * The HTML wrapper lets the JLabel wrap the message over several lines; the message text is
     * read as HTML markup, not as plain text.
     */
    private val messageLabel = JLabel("<html><body style='width: 100%'>$message</body></html>")
    private val upgradeButton = JButton("Upgrade your plan").apply {
        // Marks the button as the default-style button, so the Darcula button UI paints it
        // highlighted.
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        isOpaque = false
        addActionListener {
            BrowserUtil.browse("https://aka.ms/github-copilot-upgrade-plan")
        }
    }

    private val leftPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    private val rightPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    init {
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true

        messageLabel.foreground = Style.Colors.PRIMARY_TEXT

        // Left panel layout - for icon
        val leftGbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTH
            // With weighty 1.0 and a NORTH anchor, the icon stays at the top of its column when a
            // wrapped message makes the row taller.
            weighty = 1.0
            insets = Insets(0, 0, 0, 2)
        }
        leftPanel.add(warningIcon, leftGbc)

        // Right panel layout - for message and button
        val messageGbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.HORIZONTAL
            // Giving the label all spare width, filled horizontally, is what gives the HTML body a
            // width to wrap against.
            weightx = 1.0
            anchor = GridBagConstraints.WEST
            insets = Insets(0, 0, 8, 0)
        }
        foreground = Style.Colors.SECONDARY_TEXT
        rightPanel.add(messageLabel, messageGbc)

        val buttonGbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            anchor = GridBagConstraints.WEST
        }
        rightPanel.add(upgradeButton, buttonGbc)

        // Add left and right panels to contentPanel
        val leftContentGbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTH
            // Vertical fill stretches leftPanel to the row's full height, so the icon's NORTH
            // anchor inside it takes effect.
            fill = GridBagConstraints.VERTICAL
            insets = Insets(0, 0, 0, 8)
        }
        contentPanel.add(leftPanel, leftContentGbc)

        val rightContentGbc = GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            // Only the right column has horizontal weight, so it takes all extra width and the
            // icon column keeps its preferred width.
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        }
        contentPanel.add(rightPanel, rightContentGbc)

        // Add contentPanel to main panel
        val mainGbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        }
        add(contentPanel, mainGbc)
    }
}

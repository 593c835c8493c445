/*
 * Lays out a transparent list row: an optional icon at the left spanning two rows, a title, and an
 * optional HTML line below the title. A single GridBagConstraints object is reused, and settings
 * not reset carry over to later components.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import com.intellij.ui.util.minimumWidth
import com.intellij.ui.util.preferredWidth
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class CollapsibleListItem(
    title: String,
    secondaryText: String = "",
    icon: JLabel? = null
) : JPanel(GridBagLayout()) {

    init {
        isOpaque = false
        val constraints = GridBagConstraints()
        if (icon != null) {
            constraints.gridx = 0
            constraints.gridy = 0
            // Spanning two rows keeps the icon beside both the title and the secondary line.
            constraints.gridheight = 2
            constraints.anchor = GridBagConstraints.NORTHWEST
            icon.minimumWidth = 22
            icon.preferredWidth = 22
            add(icon, constraints)
        }
        // Text always goes in column 1; without an icon, column 0 is empty and collapses to zero
        // width.
        constraints.gridx = 1
        constraints.gridy = 0
        // Reset from the icon's span of 2.
        constraints.gridheight = 1
        constraints.anchor = GridBagConstraints.WEST
        constraints.fill = GridBagConstraints.HORIZONTAL
        // Gives the text column all extra horizontal space.
        constraints.weightx = 1.0
        val summary = JLabel(title).apply {
            foreground = Style.Colors.SECONDARY_TEXT
            border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        }
        add(summary, constraints)
        if (secondaryText.isNotBlank()) {
            // The secondary line inherits the title's column, WEST anchor, horizontal fill and
            // weight.
            constraints.gridy = 1
            // The html wrapper makes the label render markup in secondaryText.
            val contents = JLabel("<html>$secondaryText</html>").apply {
                foreground = Style.Colors.SECONDARY_TEXT
                border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
            }
            add(contents, constraints)
        }
    }
}

/*
 * Lays out one list entry with GridBagLayout: an optional icon, a title, and optional secondary
 * text. The icon sits in column 0 and spans two rows. Both text labels go in column 1, which takes
 * all extra width.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import com.intellij.ui.util.setMinimumWidth
import com.intellij.ui.util.setPreferredWidth
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class CollapsibleListItem(title: String, secondaryText: String = "", icon: JLabel? = null) : JPanel(GridBagLayout()) {
    init {
        // A single constraints object is reused for every cell, so each later block must override
        // any field an earlier block set.
        val c = GridBagConstraints()

        if (icon != null) {
            c.apply {
                gridx = 0
                gridy = 0
                gridheight = 2
                anchor = GridBagConstraints.NORTHWEST
            }
            // The icon column is pinned at 22 px, so the text column keeps the same indent
            // whatever the icon's natural size.
            icon.minimumWidth = 22
            icon.preferredWidth = 22
            add(icon, c)
        }

        c.apply {
            gridx = 1
            gridy = 0
            gridheight = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        }
        add(JLabel(title).apply {
            foreground = Style.Colors.SECONDARY_TEXT
            border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        }, c)

        // A blank string, including one made only of spaces, adds no second row at all.
        if (secondaryText.isNotBlank()) {
            // Only the row changes, so the column, fill and weight set for the title carry over to
            // this label.
            c.gridy = 1
            // Wrapping the text in html tags makes the JLabel render it as HTML rather than plain
            // text.
            add(JLabel("<html>${secondaryText}</html>").apply {
                foreground = Style.Colors.SECONDARY_TEXT
                border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
            }, c)

        }

    }
}

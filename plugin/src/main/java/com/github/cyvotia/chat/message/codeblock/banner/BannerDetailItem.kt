/*
 * Lays out one banner detail as a two-column grid: the style's icon alone in the left column, and
 * the title with an optional description below it in the right column, which takes all extra
 * width.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A single details item in the banner.
 */
class BannerDetailItem(
    detail: BannerDetail,
    bannerStyle: BannerStyle,
) : JPanel() {
    init {
        layout = GridBagLayout()
        val gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 0
        // The icon keeps its natural size and hugs the left edge.
        gbc.fill = GridBagConstraints.NONE
        gbc.anchor = GridBagConstraints.WEST

        add(
            JLabel(bannerStyle.icon).apply {
                border = Style.Borders.BannerDetailItemIconBorder
            },
            gbc
        )

        // The same constraints object is reused, so every value the title needs is set again here.
        gbc.gridx = 1
        gbc.gridy = 0
        gbc.fill = GridBagConstraints.BOTH
        gbc.weightx = 1.0

        add(
            JLabel(detail.title).apply {
                font = Font.large
                border = Style.Borders.BannerDetailItemTitleBorder
            },
            gbc
        )

        // A null or empty description adds no second row, leaving only the icon and title.
        if (!detail.description.isNullOrEmpty()) {
            gbc.gridx = 1
            gbc.gridy = 1
            gbc.fill = GridBagConstraints.BOTH
            gbc.weightx = 1.0

            add(
                JLabel("<html>${detail.description}</html>").apply {
                    border = Style.Borders.BannerDetailItemDescriptionBorder
                    // Uses the theme's info foreground color, falling back to a light or dark gray
                    // when the theme does not define it.
                    foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                },
                gbc
            )
        }
    }
}

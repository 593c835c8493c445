/*
 * Stacks one BannerDetailItem per detail vertically, each stretched to full width, and wraps them
 * in a border colored by the banner style.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.style.Style
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel

/**
 * A panel that shows the banner details, with a separating border between items.
 */
class BannerDetailPanel(
    details: List<BannerDetail>,
    bannerStyle: BannerStyle,
) : JPanel() {

    init {
        layout = GridBagLayout()
        val gbc = GridBagConstraints()
        details.forEachIndexed { index, it ->
            val item = BannerDetailItem(it, bannerStyle)
            gbc.gridx = 0
            // Items sit on even rows: indexes 0, 1 and 2 go to rows 0, 2 and 4.
            gbc.gridy = index * 2
            gbc.fill = GridBagConstraints.HORIZONTAL
            gbc.weightx = 1.0

            add(item, gbc)
            // Every item except the last gets the separating border, so a single item has none.
            if (index != details.lastIndex) {
                item.border = Style.Borders.BannerDetailItemBorder
            }
        }
        border = Style.Borders.bannerDetailPanelBorder(bannerStyle.borderColor)
    }
}

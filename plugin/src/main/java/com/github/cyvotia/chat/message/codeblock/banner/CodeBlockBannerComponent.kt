/*
 * Stacks a BannerTopComponent over a BannerDetailPanel in a one-column GridBagLayout. A click
 * anywhere in the information panel runs onClick, which calls toggleDetailBanner. That flips the
 * detail panel's visibility and shows the "down" chevron when it is open and "right" when it is
 * closed. Without a style for type, the component hides itself and no detail panel is created.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import java.awt.CardLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel

class CodeBlockBannerComponent(
    val type: BannerType,
    val text: String,
    details: List<BannerDetail>
) : JPanel() {
    /**
     * Null until init finds a style, and it stays null for unstyled types.
     */
    private var bannerDetailPanel: BannerDetailPanel? = null

    private val bannerTopComponent: BannerTopComponent = BannerTopComponent(type, text) {
        toggleDetailBanner()
    }

    init {
        layout = GridBagLayout()
        val gbc = GridBagConstraints()
        val bannerStyle = banners[type]

        if (bannerStyle == null) {
            isVisible = false
        } else {
            // The detail panel starts hidden and is shown only by toggleDetailBanner.
            bannerDetailPanel = BannerDetailPanel(details, bannerStyle).apply {
                isVisible = false
            }
            (bannerTopComponent.bannerInformationPanel.iconPanel.layout as CardLayout).show(
                bannerTopComponent.bannerInformationPanel.iconPanel,
                "right"
            )

            gbc.apply {
                gridx = 0
                gridy = 0
                fill = GridBagConstraints.BOTH
                weightx = 1.0
                weighty = 1.0
            }
            add(bannerTopComponent, gbc)

            gbc.apply {
                gridx = 0
                gridy = 1
                fill = GridBagConstraints.BOTH
                weightx = 1.0
                weighty = 1.0
            }
            // The same constraints object is reused, and GridBagLayout copies constraints on add,
            // so each row keeps its own gridy.
            add(bannerDetailPanel!!, gbc)
        }
    }

    private fun toggleDetailBanner() {
        // The !! operators assume the detail panel exists; a click can only arrive when a style
        // was found, because otherwise the whole banner is hidden.
        bannerDetailPanel?.isVisible = !(bannerDetailPanel?.isVisible!!)
        (bannerTopComponent.bannerInformationPanel.iconPanel.layout as CardLayout).show(
            bannerTopComponent.bannerInformationPanel.iconPanel,
            if (bannerDetailPanel?.isVisible!!) "down" else "right"
        )
        // Showing or hiding the detail panel changes the preferred height, so the layout is
        // recomputed before repainting.
        revalidate()
        repaint()
    }

}

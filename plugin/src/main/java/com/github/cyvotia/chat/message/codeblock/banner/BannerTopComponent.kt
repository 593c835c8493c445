/*
 * Forms the top row of a code block banner, placing a BannerInformationPanel on the west side and
 * taking its colours and border from the style that banners gives for the type. When there is no
 * style, the component hides itself, adds nothing and falls back to default painting.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.chat.message.NotificationStyle
import com.github.cyvotia.style.Style
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

class BannerTopComponent(
    val type: BannerType,
    val text: String,
    onClick: () -> Unit = {}
) : JPanel(BorderLayout()) {
    val bannerInformationPanel = BannerInformationPanel(text, onClick)
    // Null when banners has no entry for type, and this one lookup decides visibility, border and
    // painting.
    private val bannerStyle: NotificationStyle? = banners[type]

    init {
        if (bannerStyle == null) {
            isVisible = false
        } else {
            background = bannerStyle.backgroundColor
            border = Style.Borders.bannerTopPanelBorder(bannerStyle.borderColor)
            add(bannerInformationPanel, BorderLayout.WEST)
        }
    }

    override fun paintComponent(g: Graphics) {
        if (bannerStyle != null) {
            val g2d = g.create() as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.color = bannerStyle.backgroundColor
            // This is a plain rectangle fill in the style colour, while the border set in init is
            // still painted separately by Swing.
            g2d.fillRect(0, 0, width, height)
            g2d.dispose()
        }else{
            super.paintComponent(g)
        }
    }
}

/*
 * Builds a clickable warning strip: a chevron icon, one of two cards in a CardLayout, followed by
 * a text label, laid out right-aligned with no gaps. One mouse adapter is shared by the panel and
 * its children, so hover and click work wherever the pointer lands. Hovering swaps the background
 * between the warning border and warning background colours, and a click runs the caller's
 * onClick. Callers switch the chevron through iconPanel's CardLayout.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.ui.JBColor
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

class BannerInformationPanel(
    text: String,
    onClick: () -> Unit = {},
    val log: Logger = GitHubLogger(BannerInformationPanel::class.java)
) : JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)) {
    private val toolWindowBackgroundColor = JBColor.namedColor("ToolWindow.background")

    // Holds the "down" and "right" chevron cards; CardLayout shows the first card added ("down")
    // until show is called, and transparency lets the banner's painted background show through.
    val iconPanel = JPanel(CardLayout()).apply {
        isOpaque = false
    }

    // Inside this object, background, isOpaque, revalidate and repaint refer to the enclosing
    // panel, so hovering any child recolours the whole banner.
    private val detailMouseAdapter = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            background = Style.Colors.Notification.WarningBorder
            isOpaque = true
            revalidate()
            repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            background = Style.Colors.Notification.WarningBackground
            isOpaque = false
            revalidate()
            repaint()
        }

        override fun mouseClicked(e: MouseEvent?) {
            onClick.invoke()
        }
    }

    init {
        background = Style.Colors.Notification.WarningBackground
        iconPanel.add(JLabel(CopilotIcons.ChevronDown), "down")
        iconPanel.add(JLabel(CopilotIcons.ChevronRight), "right")
        add(iconPanel)

        val message = JLabel(text).apply {
            border = Style.Borders.BannerInformationPanelBorder
        }
        add(message)

        addMouseListener(detailMouseAdapter)
        // Child labels get their own mouse events rather than passing them up, so the same adapter
        // is also registered on them through inAllChildren.
        inAllChildren(this) { component ->
            component.addMouseListener(detailMouseAdapter)
        }
    }

    override fun paintComponent(g: Graphics) {
        // replace the plain tool window background with the warning background
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        if (toolWindowBackgroundColor == background) {
            background = Style.Colors.Notification.WarningBackground
        }
        g2d.color = background
        val arcWidth = 6
        val arcHeight = 6
        // There is no super.paintComponent call, so only this 6 by 6 arc rounded rectangle is
        // drawn, with anti-aliased corners.
        g2d.fillRoundRect(0, 0, width, height, arcWidth, arcHeight)
        // Disposing the copy made by g.create() keeps the hint and colour changes out of the
        // Graphics that Swing passed in.
        g2d.dispose()
    }
}

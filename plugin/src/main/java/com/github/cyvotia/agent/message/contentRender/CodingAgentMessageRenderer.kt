/*
 * Draws the coding agent's message about a turn handed to it: a bordered panel whose header holds the
 * message's title, with its description and a link to the pull request the agent works in below.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent.CodingAgentMessage
import com.github.cyvotia.style.Style
import com.intellij.openapi.Disposable
import com.intellij.ui.components.BrowserLink
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea

class CodingAgentMessageRenderer : MessageContentRenderer<CodingAgentMessage> {
    override fun getContentType(): Class<CodingAgentMessage> = CodingAgentMessage::class.java

    override fun render(content: CodingAgentMessage, parentDisposable: Disposable): Component {
        val colors = Style.Colors.CodingAgent
        val request = content.request
        // The header is a single label holding only the request's title.
        val header = JLabel(request.title).apply {
            font = font.deriveFont(Font.BOLD)
            foreground = colors.TitleForeground
            background = colors.HeaderBackground
            // A JLabel is not opaque by default and would leave HeaderBackground unpainted.
            isOpaque = true
            border = JBUI.Borders.empty(6, 8)
        }
        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = colors.PanelBackground
            border = JBUI.Borders.empty(6, 8)
            // Description and link are both optional; when both are null the body is still drawn
            // as an empty padded strip below the header.
            request.description?.let {
                // A word-wrapping text area, not a label, lets a long description wrap to the
                // panel's width instead of widening it.
                add(JTextArea(it).apply {
                    isEditable = false
                    lineWrap = true
                    wrapStyleWord = true
                    isOpaque = false
                    foreground = colors.DescriptionForeground
                    // BoxLayout on the Y axis lines children up by alignmentX, so both children
                    // use the same left value to start at the same edge.
                    alignmentX = Component.LEFT_ALIGNMENT
                })
            }
            // The link shows the URL itself as its text.
            request.prLink?.let { add(BrowserLink(it, it).apply { foreground = colors.LinkForeground; alignmentX = Component.LEFT_ALIGNMENT }) }
        }
        return JPanel(BorderLayout()).apply {
            // The line border goes on the outer panel, so it frames header and body together.
            border = BorderFactory.createLineBorder(colors.PanelBorder)
            add(header, BorderLayout.NORTH)
            add(body, BorderLayout.CENTER)
        }
    }
}

/*
 * Builds a centered notice panel saying chat is not enabled for the user's organization: an icon,
 * a large heading, an explanation and a help link, each in its own row. The text rows go through
 * colored, which sets the component's foreground and returns the cell typed as Cell<JComponent> so
 * alignment and font calls can chain on it.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.html
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalGaps
import javax.swing.BorderFactory
import javax.swing.JComponent

fun cfbInformationalPanel(): DialogPanel =
    panel {
        // Each row's VerticalGaps(0, n) adds no space above and n pixels below, so the icon gets
        // 30 and the text rows get 10.
        row {
            val icon = CopilotIcons.CopilotNotAvailableBig
            icon(icon).horizontalAlign(HorizontalAlign.CENTER)
        }.customize(VerticalGaps(0, 30))

        row {
            colored(
                label("Copilot Chat is not enabled in your organization"),
                Style.Colors.Waitlist.text
            ).horizontalAlign(HorizontalAlign.CENTER)
                .font(Font.xxLarge)
        }.customize(VerticalGaps(0, 10))

        row {
            colored(
                html("The administrator of your organization can enable Copilot Chat for members with access to Copilot in the organization Copilot settings.") {
                    font(Font.medium)
                },
                Style.Colors.Waitlist.text
            ).horizontalAlign(HorizontalAlign.CENTER)
        }.customize(VerticalGaps(0, 10))

        row {
            colored(
                html("""<a href="https://gh.io/github-copilot-chat-jb-cfb">Learn more about enabling Copilot Chat.</a>""") {
                    font(Font.medium)
                },
                Style.Colors.Waitlist.text
            ).horizontalAlign(HorizontalAlign.CENTER)
        }.customize(VerticalGaps(0, 10))
    }.apply {
        // The empty border pads 50 top, 30 left, 10 bottom and 30 right around all rows.
        border = BorderFactory.createEmptyBorder(50, 30, 10, 30)
    }

@Suppress("UNCHECKED_CAST")
fun colored(cell: Cell<out JComponent>, foreground: JBColor, backgroundColor: JBColor? = null): Cell<JComponent> {
    cell.component.apply {
        this.foreground = foreground
        // With a null backgroundColor, the component keeps its current background.
        backgroundColor?.let {
            this.background = it
        }
    }
    // Only the type parameter is widened; the same cell that was passed in is returned.
    return cell as Cell<JComponent>
}

/*
 * Builds a centered notice panel for when Copilot Chat is not enabled in the user's organization:
 * a large icon, a headline, an explanation and a help link, each in its own row with set bottom
 * gaps. The colored helper tints each label with the waitlist text color and widens its cell type
 * so the alignment and font calls can chain.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.html
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.VerticalGaps
import javax.swing.BorderFactory
import javax.swing.JComponent

fun cfbInformationalPanel(): DialogPanel {
    return panel {
        row {
            icon(CopilotIcons.CopilotNotAvailableBig).align(AlignX.CENTER)
        }.customize(VerticalGaps(top = 0, bottom = 30))
        row {
            colored(label("Copilot Chat is not enabled in your organization"), Style.Colors.Waitlist.text)
                .align(AlignX.CENTER)
                .font(Font.xxLarge)
        }.customize(VerticalGaps(top = 0, bottom = 10))
        row {
            colored(html("The administrator of your organization can enable Copilot Chat for members with access to Copilot in the organization Copilot settings.") {
                font(Font.medium)
            }, Style.Colors.Waitlist.text).align(AlignX.CENTER)
        }.customize(VerticalGaps(top = 0, bottom = 10))
        row {
            colored(html("<a href=\"https://gh.io/github-copilot-chat-jb-cfb\">Learn more about enabling Copilot Chat.</a>") {
                font(Font.medium)
            }, Style.Colors.Waitlist.text).align(AlignX.CENTER)
        }.customize(VerticalGaps(top = 0, bottom = 10))
    }.also {
        // The empty border adds 50 px top, 30 px left and right, and 10 px bottom padding around
        // the whole panel.
        it.border = BorderFactory.createEmptyBorder(50, 30, 10, 30)
    }
}

@Suppress("UNCHECKED_CAST")
internal fun colored(cell: Cell<out JComponent>, foreground: JBColor, backgroundColor: JBColor? = null): Cell<JComponent> {
    cell.component.foreground = foreground
    backgroundColor?.let { cell.component.background = it }
    // The unchecked cast only widens the cell's declared component type; the component itself is
    // unchanged.
    return cell as Cell<JComponent>
}

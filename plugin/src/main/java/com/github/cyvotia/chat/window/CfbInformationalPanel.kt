/*
 * Builds the centered panel shown when chat is not enabled for the user's organization. It stacks
 * a large icon, a headline and two HTML lines, one of them a link to more information. Each row
 * sets its own vertical gaps, and an empty border pads the whole panel. The colored helper sets a
 * cell component's foreground and, only when one is given, its background.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.html
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import javax.swing.BorderFactory
import javax.swing.JComponent

fun cfbInformationalPanel() = panel {
    row {
        icon(CopilotIcons.CopilotNotAvailableBig).align(AlignX.CENTER)
    }.customize(UnscaledGapsY(top = 0, bottom = 30))
    row {
        label("Copilot Chat is not enabled in your organization")
            .colored(Style.Colors.Waitlist.text)
            .align(AlignX.CENTER)
            .font(Font.xxLarge)
    }.customize(UnscaledGapsY(top = 0, bottom = 10))
    row {
        val htmlText =
            html("The administrator of your organization can enable Copilot Chat for members with access to Copilot in the organization Copilot settings.") {
                font(Font.medium)
            }
        htmlText
            .colored(Style.Colors.Waitlist.text)
            .align(AlignX.CENTER)
    }.customize(UnscaledGapsY(top = 0, bottom = 10))
    row {
        html("""<a href="https://gh.io/github-copilot-chat-jb-cfb">Learn more about enabling Copilot Chat.</a>""") {
            font(Font.medium)
        }
            .colored(Style.Colors.Waitlist.text)
            .align(AlignX.CENTER)
    }.customize(UnscaledGapsY(top = 0, bottom = 10))
}.apply {
    border = BorderFactory.createEmptyBorder(
        /* top = */ 50,
        /* left = */ 30,
        /* bottom = */ 10,
        /* right = */ 30
    )
}

fun Cell<JComponent>.colored(foreground: JBColor, backgroundColor: JBColor? = null): Cell<JComponent> =
    apply {
        component.foreground = foreground
        // A null background leaves the component's existing background untouched.
        if (backgroundColor != null) {
            component.background = backgroundColor
        }
    }

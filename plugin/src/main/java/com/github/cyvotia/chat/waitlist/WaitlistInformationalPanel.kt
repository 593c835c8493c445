/*
 * Builds a fixed informational panel with the IntelliJ UI DSL: a centered icon, a heading,
 * explanatory HTML paragraphs, a button that opens the waitlist page in the system browser, and
 * two closing notes. Rows stack top to bottom in declaration order, spaced only by their bottom
 * gaps. Each row's cell goes through colored, which sets the component's colors and returns the
 * same cell so alignment and font calls can keep chaining.
 */
package com.github.cyvotia.chat.waitlist

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.html
import com.intellij.collaboration.ui.CollaborationToolsUIUtil
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalGaps
import javax.swing.BorderFactory
import javax.swing.JComponent

/**
 * Each call builds a new panel; nothing is cached or shared between calls.
 */
fun waitlistInformationalPanel(): DialogPanel = panel {
    row {
        icon(CopilotIcons.CopilotChatBig)
            .horizontalAlign(HorizontalAlign.CENTER)
    }.customize(VerticalGaps(bottom = 30))

    row {
        // Because colored returns the cell it was given, horizontalAlign and font still act on
        // this label.
        colored(label("About JetBrains IDE Private Beta"), Style.Colors.Waitlist.text)
            .horizontalAlign(HorizontalAlign.LEFT).font(Font.xxLarge)
    }.customize(VerticalGaps(bottom = 10))

    // The lambda passed to html sets the paragraph font, and colored then sets its text color.
    row {
        colored(html(
            "If you have a Copilot Individuals subscription, and you would like to use Copilot Chat in a JetBrains IDE, " +
                    "you can join the <a href=\"https://gh.io/chat-jb-waitlist\">waitlist</a>. " +
                    "You will be notified by email when you are granted access to the beta. Joining the waitlist does not guarantee access to the beta."
        ) { font(Font.medium) }, Style.Colors.Waitlist.text)
    }.customize(VerticalGaps(bottom = 20))

    row {
        colored(html(
            "If you are an owner of an invoiced organization or enterprise with a Copilot Business subscription and would like to participate in the beta " +
                    "for Copilot Chat in a JetBrains IDE, you can contact your account manager or solutions engineer to request access. Customers on Free, Team or self-serve " +
                    "Enterprise plans do not have an account manager and are not eligible for the private beta at this time."
        ) { font(Font.medium) }, Style.Colors.Waitlist.text)
    }.customize(VerticalGaps(bottom = 20))

    row {
        // The click action opens the same address as the link in the first paragraph.
        colored(button("Join Chat in JetBrains Waitlist") {
            // applyToComponent runs before colored, so the colors set by colored override any that
            // defaultButton applies.
            BrowserUtil.browse("https://gh.io/chat-jb-waitlist")
        }.applyToComponent { CollaborationToolsUIUtil.defaultButton(this) },
            Style.Colors.Waitlist.buttonForeground,
            Style.Colors.Waitlist.buttonBackground
        )
            .horizontalAlign(HorizontalAlign.LEFT)
    }.customize(VerticalGaps(bottom = 10))

    row {
        colored(html("By signing up for the waitlist you agree to <a href=\"https://gh.io/github-copilot-pre-release-license-terms\">pre-release terms</a>.") { font(
            Font.medium) }, Style.Colors.GREY_7)
    }.customize(VerticalGaps(bottom = 10))

    row {
        colored(html("Joining the waitlist does does not guarantee access. You will receive a separate email when you are accepted into the beta program with installation instructions.") { font(
            Font.medium) }, Style.Colors.GREY_7)
    }.customize(VerticalGaps(bottom = 10))

}.apply {
    // Empty insets in pixels: top 50, left 30, bottom 10, right 30.
    border = BorderFactory.createEmptyBorder(50, 30, 10, 30)
}

/**
 * Changes the component in place; a null background leaves its current background unchanged.
 */
fun colored(cell: Cell<out JComponent>, foreground: JBColor, backgroundColor: JBColor? = null): Cell<JComponent> {
    cell.component.foreground = foreground
    backgroundColor?.let { cell.component.background = it }
    return cell
}

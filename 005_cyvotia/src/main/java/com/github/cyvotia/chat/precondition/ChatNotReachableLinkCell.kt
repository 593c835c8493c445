/*
 * Styling for the firewall-settings link pane: left-aligned, medium font, and the same waitlist
 * text color as the bullet labels, with top spacing taken from ChatNotReachableLinkGaps.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignLeft
import com.intellij.ui.dsl.builder.Cell

import javax.swing.JEditorPane

internal val ChatNotReachableLinkCell: Cell<out JEditorPane>.() -> Unit = {
    horizontalAlignLeft()
    font(Font.medium)
    colored(Style.Colors.Waitlist.text)
    gaps(configuration = ChatNotReachableLinkGaps)
}

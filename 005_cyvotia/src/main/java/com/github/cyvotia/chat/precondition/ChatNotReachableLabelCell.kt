/*
 * Styling for each unreachable-endpoint bullet label: medium font, waitlist text color, and
 * spacing from ChatNotReachableLabelGaps.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell

import javax.swing.JComponent

/**
 * reachabilityDetailRow applies this to every bullet line it builds.
 */
internal val ChatNotReachableLabelCell: Cell<out JComponent>.() -> Unit = {
    font(Font.medium)
    colored(Style.Colors.Waitlist.text)
    gaps(configuration = ChatNotReachableLabelGaps)
}

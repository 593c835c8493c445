/*
 * Styles a label cell with left alignment, medium font, the waitlist text colour and a medium top
 * gap. The gap comes through ChatNotReachableGaps and then ChatNotReachableMediumTop.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignLeft
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Styles the "chat not reachable" label.
 */
internal object ChatNotReachableLabel : (Cell<out JComponent>) -> Unit {
    override fun invoke(label: Cell<out JComponent>) {
        label.horizontalAlignLeft()
        label.font(Font.medium)
        label.colored(Style.Colors.Waitlist.text)
        label.gaps(ChatNotReachableGaps)
    }
}

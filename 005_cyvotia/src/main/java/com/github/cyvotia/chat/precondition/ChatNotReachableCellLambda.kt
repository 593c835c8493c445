/*
 * Same gap setup as the not-enabled cell: the gaps builder goes to panel.xLarge, whose block calls
 * only top().
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal class ChatNotReachableCellLambda(private val panel: ChatPreconditionsPanel) : (Cell<JComponent>) -> Unit {
    override fun invoke(cell: Cell<JComponent>) {
        cell.gaps { panel.xLarge(this) { top() } }
    }
}

package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Removes the gaps around the "chat not reachable" title.
 */
internal object ChatNotReachableTitleNoGaps : (Cell<out JComponent>) -> Unit {
    /**
     * With every gap removed, the title sits flush against its neighbours.
     */
    override fun invoke(title: Cell<out JComponent>) {
        title.noGaps()
    }
}

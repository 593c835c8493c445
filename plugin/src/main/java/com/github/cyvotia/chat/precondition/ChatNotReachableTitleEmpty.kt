package com.github.cyvotia.chat.precondition

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Cell customizer that leaves the cell unchanged.
 */
internal object ChatNotReachableTitleEmpty : (Cell<out JComponent>) -> Unit {
    /**
     * A no-op for callers that need a customizer but want the title unchanged.
     */
    override fun invoke(title: Cell<out JComponent>) = Unit
}

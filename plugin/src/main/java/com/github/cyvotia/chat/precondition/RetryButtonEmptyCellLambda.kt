package com.github.cyvotia.chat.precondition

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * No-op cell initializer, for callers that must pass one but keep defaults.
 */
internal object RetryButtonEmptyCellLambda : (Cell<JComponent>) -> Unit {
    override fun invoke(cell: Cell<JComponent>) {
        // default initializer: leaves the cell unchanged
    }
}

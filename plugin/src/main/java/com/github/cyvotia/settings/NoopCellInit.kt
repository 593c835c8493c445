/*
 * Cell initializer that leaves the cell unchanged, for places that require an init function.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object NoopCellInit : (Cell<out JComponent>) -> Unit {
    override fun invoke(cell: Cell<out JComponent>) {
    }
}

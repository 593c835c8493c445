/*
 * Implements the cell-configuration function type with an empty body, so passing it leaves the
 * cell unchanged.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Simple no-op cell configuration.
 */
internal object NoOpCellConfig : (Cell<out JComponent>) -> Unit {
    override fun invoke(cell: Cell<out JComponent>) = Unit
}

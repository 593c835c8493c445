/*
 * Wraps a cell initializer so that each dialog panel cell is first set to fill horizontally and is
 * then customized by that initializer.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

private class HorizontalFillCell(
    private val initCell: Cell<JComponent>.() -> Unit
) : (Cell<DialogPanel>) -> Unit {
    override fun invoke(cell: Cell<DialogPanel>) {
        cell.run {
            horizontalAlignFill()
            initCell()
        }
    }
}

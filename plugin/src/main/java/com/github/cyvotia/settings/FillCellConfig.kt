package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Removes the gaps of the panel cell and fills it horizontally, then applies [block] to it.
 */
internal class FillCellConfig(
    private val block: (Cell<out JComponent>) -> Unit
) : (Cell<DialogPanel>) -> Unit {
    override fun invoke(cell: Cell<DialogPanel>) {
        cell.noGaps()
        cell.horizontalAlignFill()

        // Runs last, so [block] sees the cell with gaps already removed and horizontal fill
        // applied, and can change either.
        block(cell)
    }
}

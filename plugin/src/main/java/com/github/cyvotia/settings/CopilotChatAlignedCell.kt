/*
 * Wraps another cell initializer. It first stretches the panel cell to fill the row horizontally,
 * then hands that same cell to the wrapped init.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal class CopilotChatAlignedCell(private val init: (Cell<JComponent>) -> Unit) : (Cell<DialogPanel>) -> Unit {
    override fun invoke(cell: Cell<DialogPanel>) {
        cell.horizontalAlignFill()
        // Runs after the alignment, so anything init sets on the cell is applied on top of the
        // fill.
        init(cell)
    }
}

/*
 * Wraps another cell initializer so dialog-panel cells lose their gaps before the wrapped init
 * runs.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal class NoGapsCellInit(private val init: (Cell<out JComponent>) -> Unit) : (Cell<DialogPanel>) -> Unit {
    override fun invoke(cell: Cell<DialogPanel>) {
        // Gaps are cleared first so any spacing the wrapped init sets is kept.
        cell.noGaps()
        init(cell)
    }
}

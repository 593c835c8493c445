/*
 * Removes all gaps around the given cell, so it sits flush with its neighbouring cells.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object AuthenticationLabelGaps : (Cell<JComponent>) -> Unit {
    override fun invoke(cell : Cell<JComponent>) : Unit = with(cell) {
        noGaps()
    }
}

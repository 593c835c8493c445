/*
 * Does nothing to the cell it receives, serving as a no-op configuration.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object AuthenticationEmptyCell : (Cell<JComponent>) -> Unit {
    override fun invoke(cell : Cell<JComponent>) {
    }
}

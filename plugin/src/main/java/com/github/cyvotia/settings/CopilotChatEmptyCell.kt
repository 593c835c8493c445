/*
 * Serves as a cell initializer that applies no settings to the cell it receives.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object CopilotChatEmptyCell : (Cell<JComponent>) -> Unit {
    override fun invoke(cell: Cell<JComponent>) {
        // No-op cell modifier
    }
}

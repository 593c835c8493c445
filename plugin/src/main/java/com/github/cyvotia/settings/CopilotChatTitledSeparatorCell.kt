/*
 * Initializer for the titled separator cell that removes the gaps around it.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.TitledSeparator
import com.intellij.ui.dsl.builder.Cell

internal object CopilotChatTitledSeparatorCell : (Cell<TitledSeparator>) -> Unit {
    override fun invoke(cell: Cell<TitledSeparator>) {
        cell.noGaps()
    }
}

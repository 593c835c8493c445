/*
 * Removes the gaps around the natural-language label cell in the chat language row.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object CopilotChatLabelCell : (Cell<JComponent>) -> Unit {
    override fun invoke(cell: Cell<JComponent>) {
        cell.noGaps()
    }
}

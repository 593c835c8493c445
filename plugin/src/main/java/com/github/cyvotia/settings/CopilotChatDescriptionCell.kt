/*
 * Applies CopilotChatDescriptionGaps to the natural-language description cell, adding a medium gap
 * set through its top side.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object CopilotChatDescriptionCell : (Cell<JComponent>) -> Unit {
    override fun invoke(cell: Cell<JComponent>) {
        cell.gaps(CopilotChatDescriptionGaps)
    }
}

/*
 * Applies the shared CopilotChatSpacing gaps to any cell it is given, as a reusable cell setup
 * function.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object CopilotChatSettingsGaps : (Cell<out JComponent>) -> Unit {
    override fun invoke(copilotChatSettingsPanel: Cell<out JComponent>) {
        copilotChatSettingsPanel.gaps(CopilotChatSpacing)
    }
}

/*
 * Adds the natural-language explanation text to a row as a description. Its cell is spaced by
 * CopilotChatDescriptionCell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.description
import com.intellij.ui.dsl.builder.Row

internal object CopilotChatDescriptionRow : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.description(
            SettingsForm.Text.CopilotChat.NATURAL_LANGUAGE_INFORMATION,
            init = CopilotChatDescriptionCell,
        )
    }
}

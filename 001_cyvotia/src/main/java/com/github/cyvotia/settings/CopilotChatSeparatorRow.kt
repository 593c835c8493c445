/*
 * Adds the chat section's titled separator to a row. It uses the section label text and gets a
 * gapless cell through CopilotChatTitledSeparatorCell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ui.dsl.builder.Row

internal object CopilotChatSeparatorRow : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.titledSeparator(
            SettingsForm.Text.CopilotChat.LABEL,
            init = CopilotChatTitledSeparatorCell,
        )
    }
}

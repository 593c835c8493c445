/*
 * Builds the natural-language row. A gapless label comes first, followed by a dropdown listing
 * CopilotChatLocale.localeNames. The dropdown's cell is wired to the form through
 * CopilotChatDropdownCell, so a selection updates the form's chat language.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.label
import com.intellij.ui.dsl.builder.Row

internal class CopilotChatLanguageRow(private val form: SettingsForm) : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.label(
            SettingsForm.Text.CopilotChat.NATURAL_LANGUAGE_LABEL,
            init = CopilotChatLabelCell,
        )
        row.dropdown(
            items = CopilotChatLocale.localeNames,
            init = CopilotChatDropdownCell(form),
        )
    }
}

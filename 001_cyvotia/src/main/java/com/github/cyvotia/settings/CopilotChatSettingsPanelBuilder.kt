/*
 * Lays out the chat settings section as three rows in this order: titled separator, then language
 * label and dropdown, then description text. Only the language row holds the form.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Panel

internal class CopilotChatSettingsPanelBuilder(
    private val form: SettingsForm,
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row(init = CopilotChatSeparatorRow)
        panel.row(init = CopilotChatLanguageRow(form))
        panel.row(init = CopilotChatDescriptionRow)
    }
}

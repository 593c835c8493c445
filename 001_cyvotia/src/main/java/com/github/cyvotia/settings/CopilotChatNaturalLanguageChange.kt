/*
 * Writes the combo box selection into the form's chat language setting. A null selection is stored
 * as an empty string.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.ui.ComboBox

internal class CopilotChatNaturalLanguageChange(private val form: SettingsForm) : (ComboBox<String>) -> Unit {
    override fun invoke(comboBox: ComboBox<String>) {
        form.chatNaturalLanguage = comboBox.selectedItem?.toString().orEmpty()
    }
}

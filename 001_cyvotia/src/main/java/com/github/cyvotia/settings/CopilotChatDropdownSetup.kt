/*
 * Loads the form's saved chat language into the combo box, then listens for later selections to
 * write back.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.component.onChange
import com.intellij.openapi.ui.ComboBox

internal class CopilotChatDropdownSetup(private val form: SettingsForm) : (ComboBox<String>) -> Unit {
    override fun invoke(comboBox: ComboBox<String>) {
        comboBox.selectedItem = form.chatNaturalLanguage
        // Added after the initial selection, so loading the saved value does not fire this
        // listener.
        comboBox.onChange(CopilotChatNaturalLanguageChange(form))
    }
}

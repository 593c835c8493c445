/*
 * Selects the form's current channel in the combo box, then registers
 * SettingsFormUpdateChannelSelectionHandler through onChange so that later selections are written
 * back to the form.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.component.onChange
import com.intellij.openapi.ui.ComboBox

internal fun SettingsFormUpdateChannelComboBoxSetup(
    form: SettingsForm
): ComboBox<UpdateChannel>.() -> Unit = {
    selectedItem = form.channel
    onChange(SettingsFormUpdateChannelSelectionHandler(form))
}

/*
 * Configures the update channel dropdown cell. It applies the medium spacing, which calls only
 * left(), through gaps. It then sets up the combo box with the form's channel and the handler that
 * stores new selections.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Cell

internal fun SettingsFormUpdateChannelDropdownGaps(
    form: SettingsForm
): Cell<out ComboBox<UpdateChannel>>.() -> Unit = {
    gaps(SettingsFormUpdateChannelDropdownSpacing)
    applyToComponent(SettingsFormUpdateChannelComboBoxSetup(form))
}

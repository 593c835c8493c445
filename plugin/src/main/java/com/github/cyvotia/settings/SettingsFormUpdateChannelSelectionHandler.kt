/*
 * Writes the combo box's selected item to form.channel; a null selection makes the cast throw.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.ui.ComboBox

internal fun SettingsFormUpdateChannelSelectionHandler(
    form: SettingsForm
): (ComboBox<UpdateChannel>) -> Unit = {
    form.channel = it.selectedItem as UpdateChannel
}

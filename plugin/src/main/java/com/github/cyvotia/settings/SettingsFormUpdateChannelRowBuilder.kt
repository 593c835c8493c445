/*
 * Builds the update channel row. It adds a label whose cell calls noGaps, then a dropdown of every
 * UpdateChannel value in declaration order, bound to the given form.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.label
import com.intellij.ui.dsl.builder.Row

internal fun SettingsFormUpdateChannelRowBuilder(
    form: SettingsForm
): Row.() -> Unit = {
    label(SettingsForm.Text.Plugin.UPDATE_CHANNEL_LABEL, SettingsFormUpdateChannelLabelGaps)
    dropdown(UpdateChannel.values().asList(), SettingsFormUpdateChannelDropdownGaps(form))
}

/*
 * Spacing for the channel dropdown: passes SettingsFormUpdateChannelMediumSize to medium.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val SettingsFormUpdateChannelDropdownSpacing: Spacing.() -> Unit = {
    medium(SettingsFormUpdateChannelMediumSize)
}

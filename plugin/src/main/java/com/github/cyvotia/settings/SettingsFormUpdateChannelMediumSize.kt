/*
 * Size lambda for the channel dropdown's medium spacing; it calls only left().
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val SettingsFormUpdateChannelMediumSize: Spacing.Size.() -> Unit = {
    left()
}

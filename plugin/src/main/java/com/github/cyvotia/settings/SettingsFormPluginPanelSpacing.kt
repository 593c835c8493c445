/*
 * Spacing for the plugin panel: passes SettingsFormPluginPanelLargeSize to large.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val SettingsFormPluginPanelSpacing: Spacing.() -> Unit = {
    large(SettingsFormPluginPanelLargeSize)
}

/*
 * Size lambda for the plugin panel's large spacing; it calls only top().
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val SettingsFormPluginPanelLargeSize: Spacing.Size.() -> Unit = {
    top()
}

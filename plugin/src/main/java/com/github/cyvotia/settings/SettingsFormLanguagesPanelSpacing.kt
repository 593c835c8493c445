/*
 * Spacing for the languages panel: passes SettingsFormLanguagesPanelLargeSize to large.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val SettingsFormLanguagesPanelSpacing: Spacing.() -> Unit = {
    large(SettingsFormLanguagesPanelLargeSize)
}

/*
 * Size lambda for the languages panel's large spacing; it calls only top().
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val SettingsFormLanguagesPanelLargeSize: Spacing.Size.() -> Unit = {
    top()
}

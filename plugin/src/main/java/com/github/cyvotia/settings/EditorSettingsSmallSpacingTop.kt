/*
 * Calls top on the spacing size it gets, for use as a spacing configurator.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object EditorSettingsSmallSpacingTop : (Spacing.Size) -> Unit {
    override fun invoke(size: Spacing.Size) {
        size.top()
    }
}

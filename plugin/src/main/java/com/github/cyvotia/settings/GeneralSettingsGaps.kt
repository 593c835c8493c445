/*
 * Sets a medium top gap on the spacing it receives.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

object GeneralSettingsGaps : (Spacing) -> Unit {
    override fun invoke(spacing: Spacing) {
        spacing.medium { top() }
    }
}

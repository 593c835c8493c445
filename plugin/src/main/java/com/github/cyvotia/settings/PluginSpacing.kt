/*
 * Spacing around the plugin section of the settings page: a medium gap above it, none on the sides.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object PluginSpacing : (Spacing) -> Unit {
    override fun invoke(spacing: Spacing) {
        spacing.medium { top() }
    }
}

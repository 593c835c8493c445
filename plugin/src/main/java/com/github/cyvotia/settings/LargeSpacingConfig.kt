package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

/**
 * Applies the default large top spacing.
 */
internal object LargeSpacingConfig : (Spacing) -> Unit {
    override fun invoke(spacing: Spacing) {
        // Only the top edge is set, using top()'s default.
        spacing.large { top() }
    }
}

/*
 * Adds medium spacing above the element it is applied to.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

private object EditorSettingsTopGaps : (Spacing) -> Unit {

    override fun invoke(spacing: Spacing) {
        spacing.medium { top() }
    }
}

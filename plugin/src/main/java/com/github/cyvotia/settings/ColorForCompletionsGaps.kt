/*
 * Spacing rule for the completions color picker: a medium gap on its left only.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object ColorForCompletionsGaps : (Spacing) -> Unit {
    override fun invoke(gaps: Spacing) {
        gaps.medium { left() }
    }
}

package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

/**
 * Medium gaps with top spacing for the "chat not reachable" label.
 */
internal object ChatNotReachableGaps : (Spacing) -> Unit {
    override fun invoke(gaps: Spacing) {
        // The medium size is applied through ChatNotReachableMediumTop, so only the top side gets
        // spacing.
        gaps.medium(ChatNotReachableMediumTop)
    }
}

package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

/**
 * Applies the default top spacing.
 */
internal object ChatNotReachableMediumTop : (Spacing.Size) -> Unit {
    override fun invoke(size: Spacing.Size) {
        // Only the top side gets spacing; the code touches no other side.
        size.top()
    }
}

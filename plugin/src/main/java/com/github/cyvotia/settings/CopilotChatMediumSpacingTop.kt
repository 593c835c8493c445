/*
 * Calls top on the spacing size it gets, for the description's medium gap.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object CopilotChatMediumSpacingTop : (Spacing.Size) -> Unit {
    override fun invoke(size: Spacing.Size) {
        size.top()
    }
}

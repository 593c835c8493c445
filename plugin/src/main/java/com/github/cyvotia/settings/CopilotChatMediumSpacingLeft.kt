/*
 * Calls left on the spacing size it gets; CopilotChatDropdownGaps passes it to medium spacing.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object CopilotChatMediumSpacingLeft : (Spacing.Size) -> Unit {
    override fun invoke(size: Spacing.Size) {
        size.left()
    }
}

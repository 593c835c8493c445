/*
 * Gives the dropdown cell a medium gap, configured through CopilotChatMediumSpacingLeft.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object CopilotChatDropdownGaps : (Spacing) -> Unit {
    override fun invoke(spacing: Spacing) {
        spacing.medium(CopilotChatMediumSpacingLeft)
    }
}

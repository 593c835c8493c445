/*
 * Gives the description cell a medium gap, configured through CopilotChatMediumSpacingTop.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal object CopilotChatDescriptionGaps : (Spacing) -> Unit {
    override fun invoke(spacing: Spacing) {
        spacing.medium(CopilotChatMediumSpacingTop)
    }
}

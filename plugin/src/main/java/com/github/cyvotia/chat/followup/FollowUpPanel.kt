package com.github.cyvotia.chat.followup

import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Stacks the suggested follow-up questions above the chat input.
 */
class FollowUpPanel : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }
}

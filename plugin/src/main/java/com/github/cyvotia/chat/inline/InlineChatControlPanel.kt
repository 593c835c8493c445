package com.github.cyvotia.chat.inline

import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The row under the inline chat for the actions on its session's pending changes; shown only while the
 * session has some (the Ask-mode session controller adds none of its own).
 */
class InlineChatControlPanel(val chatInputPanel: InlineChatInputPanel) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        isVisible = false
    }

    fun updateActionButtonsVisibility(visible: Boolean) {
        isVisible = visible
        revalidate()
        repaint()
    }
}

package com.github.cyvotia.chat.inline

import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

/** The inline chat's input row; in follow-up mode it sits below the answer. */
class InlineChatHeaderPanel(chatInputPanel: InlineChatInputPanel) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        add(chatInputPanel, BorderLayout.CENTER)
    }

    fun switchToFollowUpMode() {
        border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
        revalidate()
        repaint()
    }
}

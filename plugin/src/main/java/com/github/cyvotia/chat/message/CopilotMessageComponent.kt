package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.ui.component.actionButton

import java.awt.FlowLayout

import javax.swing.JPanel

class CopilotMessageComponent(chatMessage: ChatMessage, conversationService: ConversationService) :
    MessageComponent(chatMessage, conversationService) {

    val typeWriter = TypeWriter(this)

    /**
     * Creates and adds an actions panel to the message component.
     * These actions include copy contents and rating.
     */
    init {
        // Alignment 0 is FlowLayout.LEFT with no gaps, so the copy and rating buttons sit flush
        // left.
        val actionsPanel = JPanel(FlowLayout(0, 0, 0))
        actionsPanel.add(CopyContentsAction(chatMessage).actionButton())
        actionsPanel.add(ratingPanel(chatMessage, conversationService))
        // This replaces the base class action panels rather than adding to them.
        replaceActionPanels(actionsPanel)
    }
}

/*
 * Shows an assistant chat message. At construction it replaces the action panels with
 * copy-as-Markdown and rating controls, plus the developer panel.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.ui.component.actionButton
import java.awt.FlowLayout
import javax.swing.JPanel

class CopilotMessageComponent(
  chatMessage: ChatMessage,
  conversationService: ConversationService
) : MessageComponent(chatMessage, conversationService) {

  val typeWriter = TypeWriter(this)
  var offset = 0

  init {
    // FlowLayout(0, 0, 0) means left alignment with no gaps, so the buttons sit packed together.
    val actionPanel = JPanel(FlowLayout(0, 0, 0))
    actionPanel.add(actionButton(CopyMarkdownContentsAction(chatMessage)))
    actionPanel.add(ratingPanel(chatMessage, conversationService))
    replaceActionPanels(actionPanel, developerActionPanel(chatMessage))
  }
}

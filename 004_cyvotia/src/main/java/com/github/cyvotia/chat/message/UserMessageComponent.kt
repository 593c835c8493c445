/*
 * Draws a user chat message on the user-message background and shows its delete and copy-markdown
 * buttons only while the mouse is over it. One hover listener is attached to the panel and to its
 * children present at construction, and paintComponent fills the whole area itself.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.openapi.actionSystem.AnAction
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class UserMessageComponent(
    chatMessage: ChatMessage,
    deleteMessage: DeleteMessage = DeleteMessage {},
    conversationService: ConversationService,
) : MessageComponent(chatMessage, conversationService) {
    // One shared instance, so moving from the panel into a child fires exit then enter and leaves
    // the buttons visible.
    private val mouseListener = object : MouseAdapter() {
        override fun mouseExited(e: MouseEvent?) {
            combinedActionPanel.isVisible = false
        }

        override fun mouseEntered(e: MouseEvent?) {
            combinedActionPanel.isVisible = true
        }
    }

    init {
        isOpaque = true
        background = Style.Colors.Message.userMessageBackground

        val actions = listOf<AnAction>(
            DeleteMessageAction(this, deleteMessage),
            CopyMarkdownContentsAction(chatMessage)
        )
        replaceActionPanels(ActionButtonsPanel(actions), developerActionPanel(chatMessage))
        // Hidden until the mouse first enters the message.
        combinedActionPanel.isVisible = false

        // Add MouseListener to show actionsPanel
        this.addMouseListener(mouseListener)
        // Only children present at this point get the listener.
        inAllChildren(this) {
            it.addMouseListener(mouseListener)
        }
    }

    override fun paintComponent(g: Graphics) {
        // Draws on a copy so the antialiasing hint does not affect the caller's Graphics, then
        // disposes it.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        )
        g2.color = Style.Colors.Message.userMessageBackground
        g2.fillRect(0, 0, this.width, this.height)
        g2.dispose()
    }
}

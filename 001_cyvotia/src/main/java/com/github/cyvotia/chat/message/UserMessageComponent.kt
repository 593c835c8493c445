/*
 * Shows one user query as a panel with a solid background and an action panel that is always
 * visible, offering copy-as-markdown and delete. The base class supplies the message rendering and
 * the action-panel slots, which the constructor refills with these actions and a developer panel.
 * A click on the panel moves keyboard focus to it.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * User message panel that contains the user's query and an action panel.
 */
class UserMessageComponent(
    chatMessage: ChatMessage,
    deleteMessage: DeleteMessage = DeleteMessage { },
    conversationService: ConversationService,
    project: Project,
) : MessageComponent(chatMessage, conversationService, project) {
    // Components can be null on a mouse event, so the focus request is made through safe calls.
    private val mouseListener = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            e?.component?.requestFocusInWindow()
        }
    }

    init {
        isOpaque = true
        background = Style.Colors.Message.userMessageBackground
        val actions = listOf<AnAction>(
            CopyMarkdownContentsAction(chatMessage),
            DeleteMessageAction(this@UserMessageComponent, deleteMessage),
        )
        // The inherited action panels are replaced here; the delete action gets this component so
        // it knows which message to remove.
        replaceActionPanels(
            combinedActionPanel = ActionButtonsPanel(actions = actions),
            developerActionPanel = developerActionPanel(chatMessage)
        )
        combinedActionPanel.isVisible = true
        this.isFocusable = true
        this.addMouseListener(mouseListener)
    }

    // The method fills the whole bounds with the user-message colour and does not call the
    // superclass. It draws on a copy of the Graphics so the antialiasing hint does not leak to
    // other painting, and disposes the copy afterwards.
    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = Style.Colors.Message.userMessageBackground
        g2.fillRect(0, 0, width, height)
        g2.dispose()
    }
}

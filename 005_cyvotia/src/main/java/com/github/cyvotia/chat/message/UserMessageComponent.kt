/*
 * Shows one user chat message with copy and delete buttons that appear only while the pointer is
 * over the message. The init block installs the two action panels, hides the combined panel, and
 * then attaches a single hover listener to the component and to its descendants. paintComponent
 * fills the whole component with the user-message background colour.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.openapi.project.Project
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class UserMessageComponent(
    chatMessage: ChatMessage,
    deleteMessage: DeleteMessage = DeleteMessage {},
    conversationService: ConversationService,
    project: Project,
) : MessageComponent(chatMessage, conversationService, project) {

    // One listener instance is shared by this component and its children. When the pointer moves
    // from this component onto a child, the child's mouseEntered sets the panel visible again
    // right after this component's mouseExited hides it, so the buttons stay shown.
    private val mouseListener = object : MouseAdapter() {
        override fun mouseExited(e: MouseEvent?) {
            this@UserMessageComponent.combinedActionPanel.isVisible = false
        }

        override fun mouseEntered(e: MouseEvent?) {
            this@UserMessageComponent.combinedActionPanel.isVisible = true
        }
    }

    init {
        isOpaque = true
        background = Style.Colors.Message.userMessageBackground

        replaceActionPanels(
            ActionButtonsPanel(
                listOf(
                    CopyMarkdownContentsAction(chatMessage),
                    DeleteMessageAction(this, deleteMessage),
                )
            ),
            developerActionPanel(chatMessage)
        )

        // hide buttons normally
        combinedActionPanel.isVisible = false

        // show buttons when hovering
        this.addMouseListener(mouseListener)
        // The listener is registered once, here, so it reaches only the components that
        // inAllChildren visits at construction time.
        this.inAllChildren {
            it.addMouseListener(mouseListener)
        }
    }

    // Drawing happens on a copy of the Graphics object, and that copy is disposed afterwards, so
    // the antialiasing hint never leaks to the caller's Graphics.
    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        g2.color = Style.Colors.Message.userMessageBackground
        g2.fillRect(0, 0, width, height)

        g2.dispose()
    }
}

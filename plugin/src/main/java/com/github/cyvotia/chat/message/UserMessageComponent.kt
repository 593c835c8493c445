/*
 * Renders the user's own chat message with its own background colour and an action row. The row
 * holds a delete action plus the developer actions and is shown only while the mouse is over the
 * message.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class UserMessageComponent(
    chatMessage: ChatMessage,
    deleteMessage: DeleteMessage = DeleteMessage {}
) : MessageComponent(chatMessage, null) {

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
        background = Style.Colors.Message.UserMessageBackground
        replaceActionPanels(
            ActionButtonsPanel(listOf(DeleteMessageAction(this, deleteMessage))),
            developerActionPanel(chatMessage)
        )
        combinedActionPanel.isVisible = false
        addMouseListener(mouseListener)
        // Each child receives its own mouse events, so the same listener is attached to every
        // child that inAllChildren reaches. This keeps the actions visible while hovering over
        // inner parts.
        inAllChildren(this) {
            it.addMouseListener(mouseListener)
        }
    }

}

package com.github.cyvotia.chat.message

import com.github.cyvotia.ui.component.actionButton
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * The chat debug tools of a message (shown only when they are turned on): copy its filtered HTML.
 */
fun developerActionPanel(chatMessage: ChatMessage): JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
    add(CopyFilteredHtmlContentsAction(chatMessage).actionButton())
}

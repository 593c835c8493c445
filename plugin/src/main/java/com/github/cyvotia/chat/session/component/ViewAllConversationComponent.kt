package com.github.cyvotia.chat.session.component

import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.window.actions.DeleteAllConversationsAction
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Every stored conversation of the project, with "Back" to the current one and "Delete All
 * Conversations" above the list. Built anew each time it is shown, so the list is current.
 */
class ViewAllConversationComponent(controller: ChatSessionController) : JPanel(BorderLayout()) {
    init {
        add(ChatSessionToolBarComponent(BackToCurrentSessionButton(controller), DeleteAllConversationsAction()), BorderLayout.NORTH)
        add(JBScrollPane(AllConversationComponent(controller)).apply { border = null }, BorderLayout.CENTER)
    }
}

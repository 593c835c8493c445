package com.github.cyvotia.chat.session.component.context.menu

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.chat.session.component.ChatSessionOption
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.platform.utils.project
import java.awt.event.ActionEvent
import javax.swing.JMenuItem

/**
 * Right-click entry of a conversation row: asks for a new name and renames the conversation and
 * its row. Cancelling the dialog changes nothing and notifies no action listener.
 */
class RenameConversationOption(
    private val chatSession: ChatSession,
    private val option: ChatSessionOption,
) : JMenuItem(CopilotBundle.get("copilot.chat.session.action.rename.current.conversation")) {
    override fun fireActionPerformed(event: ActionEvent) {
        val renameDialog = RenameDialog(chatSession.name.value)
        if (!renameDialog.showAndGet()) return
        val newName = renameDialog.textField.text
        ChatSessionRenameRequestListener.onSessionRenameRequest(
            chatSession.controller.chatSessionManager.project ?: project, chatSession, newName, ChatSessionNameSource.USER,
        )
        option.text = newName
        option.textComponent.text = newName
        super.fireActionPerformed(event)
    }
}

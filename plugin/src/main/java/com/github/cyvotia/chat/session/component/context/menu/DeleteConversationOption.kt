package com.github.cyvotia.chat.session.component.context.menu

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.intellij.openapi.project.Project
import java.awt.event.ActionEvent
import javax.swing.JMenuItem

/**
 * Right-click entry of a conversation row: deletes the conversation once the user confirms.
 * Cancelling the dialog changes nothing and notifies no action listener.
 */
class DeleteConversationOption(
    private val project: Project?,
    private val chatSession: ChatSession,
) : JMenuItem(CopilotBundle.get("copilot.chat.session.action.delete.conversation")) {
    override fun fireActionPerformed(event: ActionEvent) {
        if (!DeleteDialog(chatSession).showAndGet()) return
        ChatSessionDeleteRequestListener.onSessionDeleteRequest(project, chatSession)
        super.fireActionPerformed(event)
    }
}

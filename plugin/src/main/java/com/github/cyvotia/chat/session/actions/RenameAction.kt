/*
 * Provides an IntelliJ action that opens a rename dialog pre-filled with the controller's current
 * session name. When the dialog is confirmed, it sends the typed text as a user-sourced rename
 * request for that session in the manager's project.
 */
package com.github.cyvotia.chat.session.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class RenameAction(private val chatSessionController: ChatSessionController) : AnAction(
    CopilotBundle.get("copilot.chat.session.action.rename.current.conversation"),
    CopilotBundle.get("copilot.chat.session.action.rename.current.conversation.description"),
    CopilotIcons.Edit
) {

    /**
     * Update checks for this action run on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        val renameDialog = RenameDialog(chatSessionController.session.name.value)
        // A rename request is sent only when showAndGet returns true. Any other outcome leaves the
        // session untouched.
        if (renameDialog.showAndGet()) {
            // The name is not changed here. The listener receives the project, the session, the
            // dialog's text field content and USER as the name source.
            ChatSessionRenameRequestListener.onSessionRenameRequest(
                chatSessionController.chatSessionManager.project,
                chatSessionController.session,
                renameDialog.textField.text,
                ChatSessionNameSource.USER
            )
        }
    }
}

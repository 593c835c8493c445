/*
 * Deletes every chat session of the current project after the user confirms in a dialog, by
 * calling the all-sessions delete listener.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.AllChatSessionsDeleteRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteAllConversationsAction :
    AnAction(
        /* text = */
        CopilotBundle.get("copilot.chat.session.action.delete.all.conversations"),
        /* description = */
        CopilotBundle.get("copilot.chat.session.action.delete.all.conversations.description"),
        /* icon = */
        CopilotIcons.Delete
    ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project, no dialog is shown.
        val project = e.project ?: return
        // showAndGet blocks until the dialog closes and returns true only when the user confirms.
        // The all flag selects the delete-everything variant.
        val confirmed = DeleteDialog(all = true).showAndGet()
        if (confirmed) {
            // Cancelling or closing the dialog skips this call, so nothing is deleted.
            AllChatSessionsDeleteRequestListener.onSessionDeleteRequest(project)
        }
    }
}

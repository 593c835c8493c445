/*
 * Toolbar action that deletes every chat session of the current project once the user confirms a
 * delete-all dialog.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.AllChatSessionsDeleteRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteAllConversationsAction : AnAction(
    CopilotBundle.get("copilot.chat.session.action.delete.all.conversations"),
    CopilotBundle.get("copilot.chat.session.action.delete.all.conversations.description"),
    CopilotIcons.Delete,
) {
    /**
     * Both update and the action run on the event thread, which the modal dialog needs.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        // delete all require confirmation
        if (project != null && DeleteDialog(isDeleteAll = true).showAndGet()) {
            // Reached only when a project exists and the dialog returned OK; with no project, no
            // dialog is shown.
            AllChatSessionsDeleteRequestListener.onSessionDeleteRequest(project)
        }
    }
}

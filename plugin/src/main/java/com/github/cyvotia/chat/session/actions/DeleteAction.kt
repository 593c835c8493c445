/*
 * Asks for confirmation in a modal dialog and then publishes a delete request for the controller's
 * current session. The action only announces the request, and listeners to that request carry out
 * the deletion.
 */
package com.github.cyvotia.chat.session.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/** Toolbar action: deletes the current conversation once the user confirms; a new one takes its place. */
class DeleteAction(
    private val project: Project?,
    private val chatSessionController: ChatSessionController,
) : AnAction(
    CopilotBundle.get("copilot.chat.session.action.delete.conversation"),
    CopilotBundle.get("copilot.chat.session.action.delete.conversation.description"),
    CopilotIcons.Delete,
) {
    /**
     * Update checks for this action are scheduled on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // showAndGet blocks until the modal dialog closes and is true only when the user confirms.
        // Cancelling leaves the session as it was.
        if (DeleteDialog(chatSessionController.session).showAndGet()) {
            // The project may be null and is passed to listeners unchanged, together with the
            // session the controller holds after the dialog closes.
            ChatSessionDeleteRequestListener.onSessionDeleteRequest(project, chatSessionController.session)
        }
    }
}

/*
 * Tools-menu action that signs the user out after a confirmation.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages

internal class CopilotSignOutAction : AnAction(), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Enabled only when the service is an AgentGitHubService whose status has a user; any
        // other service type, or a null status or user, disables the action.
        e.presentation.isEnabled = (GitHubService.getInstance() as? AgentGitHubService)?.status?.user != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The confirm button reuses the dialog's title text, and the cancel button reuses the
        // device-code dialog's cancel text.
        val answer = Messages.showOkCancelDialog(
            e.project,
            CopilotBundle.get("copilot.auth.signOut.message"),
            CopilotBundle.get("copilot.auth.signOut.title"),
            CopilotBundle.get("copilot.auth.signOut.title"),
            CopilotBundle.get("copilot.auth.deviceCode.cancel"),
            Messages.getQuestionIcon(),
        )
        // Pressing cancel or closing the dialog returns without signing out.
        if (answer != Messages.OK) return
        // Logout runs on a pooled thread, so its work stays off the UI thread that showed the
        // dialog.
        ApplicationManager.getApplication().executeOnPooledThread { GitHubService.getInstance().logout() }
    }
}

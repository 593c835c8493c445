/*
 * Tools-menu action that starts the sign-in (choice of provider, then the device flow).
 */
package com.github.cyvotia.actions

import com.github.cyvotia.github.GitHubService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

internal class CopilotSignInAction : AnAction(), DumbAware {

    /**
     * The enabled state is computed on a background thread, and update reads only the event's
     * project.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Without an open project the action stays disabled, matching the early return in
        // actionPerformed.
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Hands the project and the fixed "ToolsMenu" argument to the service's choice of login
        // method.
        GitHubService.getInstance().selectLoginMethod(project, "ToolsMenu")
    }
}

/*
 * Action that brings up the welcome tool window for the current project when it is invoked from a
 * menu or toolbar.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager

internal class CopilotWelcomeGuideAction : AnAction(CopilotIcons.CopilotLearn) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {

        // Without a project there is no tool window manager to ask, so the action quietly does
        // nothing.
        e.project?.let {

            // The window is looked up by its registered id; if none is registered the null-safe
            // call skips showing, and the null argument means no callback runs afterwards.
            ToolWindowManager.getInstance(it).getToolWindow("Welcome to GitHub Copilot").let { toolWindow ->

                toolWindow?.show(null)
            }
        }
    }
}

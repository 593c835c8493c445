package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class BackToCurrentSessionAction(
    private val sessionController: ChatSessionController,
) : AnAction("Back", "Back to current session", AllIcons.Actions.Back), DumbAware {
    /**
     * Runs on the controller this action was built with, not on one looked up from the event.
     */
    override fun actionPerformed(e: AnActionEvent) {
        sessionController.component.setChatSession()
    }

    /**
     * The action is always enabled and visible; update only restates the label and icon given to
     * the constructor.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.apply {
            // Enable and show the action
            isEnabled = true
            isVisible = true

            // Set the action name and icon
            text = "Back"
            icon = AllIcons.Actions.Back
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT // Determines which thread `update()` will be called in, either BGT or EDT.
    }
}

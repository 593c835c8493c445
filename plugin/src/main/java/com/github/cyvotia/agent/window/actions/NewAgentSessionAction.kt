package com.github.cyvotia.agent.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

/**
 * Starts a new agent session in the chat tool window, once the current session's pending changes
 * are kept or discarded.
 */
class NewAgentSessionAction : AnAction(
    CopilotBundle.get("copilot.agent.session.action.new.conversation"), null, AllIcons.General.Add,
) {
    override fun actionPerformed(e: AnActionEvent) {
        val manager = e.project?.service<CopilotAgentSessionManager>() ?: return
        if (manager.currentSessionController.checkPendingChanges()) {
            manager.createSession()
        }
    }
}

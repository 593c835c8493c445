package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class StopAction(
    private val chatSessionController: ChatSessionController
) : AnAction(
    CopilotBundle.get("copilot.chat.input.stop.action"),
    CopilotBundle.get("copilot.chat.input.stop.action.description"),
    CopilotIcons.Stop
) {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    override fun actionPerformed(e: AnActionEvent) {
        // The session is unlocked before active responses are stopped, so the input panel can
        // switch from Stop back to Send.
        chatSessionController.unlockSession()
        chatSessionController.stopActiveResponses()
    }
}

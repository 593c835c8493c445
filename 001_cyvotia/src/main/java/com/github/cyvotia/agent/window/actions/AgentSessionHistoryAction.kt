package com.github.cyvotia.agent.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep

/** Lists the project's agent sessions, most recently active first, and switches to the chosen one. */
class AgentSessionHistoryAction : AnAction(
    CopilotBundle.get("copilot.agent.session.action.history"), null, AllIcons.Vcs.History,
) {
    override fun actionPerformed(e: AnActionEvent) {
        val manager = e.project?.service<CopilotAgentSessionManager>() ?: return
        val step = object : BaseListPopupStep<CopilotAgentSession>(
            CopilotBundle.get("copilot.agent.session.action.history"), manager.listSessions(),
        ) {
            override fun getTextFor(value: CopilotAgentSession): String = value.name.value

            override fun onChosen(selectedValue: CopilotAgentSession, finalChoice: Boolean): PopupStep<*>? {
                manager.activateSession(selectedValue.id)
                return PopupStep.FINAL_CHOICE
            }
        }
        JBPopupFactory.getInstance().createListPopup(step).showInBestPositionFor(e.dataContext)
    }
}

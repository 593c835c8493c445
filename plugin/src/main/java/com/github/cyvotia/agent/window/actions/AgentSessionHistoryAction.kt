/*
 * Shows a popup of agent sessions and opens the one picked. The handler lists sessions on the
 * plugin's coroutine scope, then on the EDT wraps the list in a popup step whose rows are session
 * names and whose choice opens that session.
 */
package com.github.cyvotia.agent.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the project's agent sessions (the open ones and the signed-in user's stored ones), most
 * recently active first, and switches to the chosen one.
 */
class AgentSessionHistoryAction : AnAction(
    CopilotBundle.get("copilot.agent.session.action.history"), null, AllIcons.Vcs.History,
) {
    /**
     * Without a project there are no sessions to list, so the action does nothing.
     */
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val manager = project.service<CopilotAgentSessionManager>()
        // Read here, before the coroutine suspends, so the popup is placed from this event's
        // context once the list arrives.
        val dataContext = e.dataContext
        // The stored sessions are read off the EDT; the list shows once they are there.
        CopilotPluginService.getInstance(project).coroutineScope.launch {
            val sessions = manager.listSessions()
            withContext(Dispatchers.EDT) {
                val step = object : BaseListPopupStep<CopilotAgentSession>(CopilotBundle.get("copilot.agent.session.action.history"), sessions) {
                    override fun getTextFor(value: CopilotAgentSession): String = value.name.value

                    override fun onChosen(selectedValue: CopilotAgentSession, finalChoice: Boolean): PopupStep<*>? {
                        manager.openSession(selectedValue)
                        // FINAL_CHOICE closes the popup without opening a further step.
                        return PopupStep.FINAL_CHOICE
                    }
                }
                JBPopupFactory.getInstance().createListPopup(step).showInBestPositionFor(dataContext)
            }
        }
    }
}

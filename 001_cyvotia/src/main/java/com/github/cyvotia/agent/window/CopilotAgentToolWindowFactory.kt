package com.github.cyvotia.agent.window

import com.github.cyvotia.agent.edit.session.EditSessionManager
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.onboarding.CopilotOnboardingToolWindow
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * The chat tool window ([ID], declared in plugin.xml, so its "Activate…ToolWindow" action is there before the agent's
 * handshake adds the editor menu entries): filled with the project's agent sessions (the current one is shown), or
 * with the current edit session in Edit mode.
 */
class CopilotAgentToolWindowFactory : ToolWindowFactory, ProjectActivity, DumbAware {
    override suspend fun execute(project: Project) {
        // The edit sessions' manager hears the files added to the working set from the start.
        project.service<EditSessionManager>()
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val manager = project.service<CopilotAgentSessionManager>()
        // In Edit mode the window shows the edit session instead of the agent session.
        val content = project.service<EditSessionManager>().chatWindowComponent(manager.component)
        toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(content, "", false))
        manager.currentSessionController
    }

    companion object {
        /** The id the chat window's callers look it up by: the product name (as in the welcome window's id) and "Chat". */
        val ID = CopilotOnboardingToolWindow.ID.removePrefix("Welcome to ") + " Chat"
    }
}

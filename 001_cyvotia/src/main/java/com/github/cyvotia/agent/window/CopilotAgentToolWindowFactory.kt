package com.github.cyvotia.agent.window

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.edit.session.EditSessionManager
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.onboarding.CopilotOnboardingToolWindow
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

/**
 * Registers the chat tool window ([ID]) when a project opens and fills it with the project's agent
 * sessions (the current one is shown), or with the current edit session in Edit mode.
 */
class CopilotAgentToolWindowFactory : ToolWindowFactory, ProjectActivity, DumbAware {
    override suspend fun execute(project: Project) {
        // The edit sessions' manager hears the files added to the working set from the start.
        project.service<EditSessionManager>()
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.invokeLater {
            if (toolWindowManager.getToolWindow(ID) == null) {
                toolWindowManager.registerToolWindow(
                    RegisterToolWindowTask(id = ID, anchor = ToolWindowAnchor.RIGHT, contentFactory = this, icon = CopilotIcons.CopilotChatIcon)
                )
            }
        }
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

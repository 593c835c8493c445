package com.github.cyvotia.agent.window

import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/** Fills the chat tool window with the project's agent sessions (the current one is shown). */
class CopilotAgentToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val manager = project.service<CopilotAgentSessionManager>()
        toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(manager.component, "", false))
        manager.currentSessionController
    }
}

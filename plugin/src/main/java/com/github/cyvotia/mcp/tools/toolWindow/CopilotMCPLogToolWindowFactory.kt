package com.github.cyvotia.mcp.tools.toolWindow

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.onboarding.CopilotOnboardingToolWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

/** Registers the MCP log tool window ([ID]) when a project opens; its content is a [CopilotMCPLogView]. */
class CopilotMCPLogToolWindowFactory : ToolWindowFactory, ProjectActivity {
    override suspend fun execute(project: Project) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.invokeLater {
            if (toolWindowManager.getToolWindow(ID) == null) {
                toolWindowManager.registerToolWindow(
                    RegisterToolWindowTask(id = ID, anchor = ToolWindowAnchor.BOTTOM, contentFactory = this, icon = CopilotIcons.McpTools)
                )
            }
        }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val view = CopilotMCPLogView()
        val content = ContentFactory.getInstance().createContent(view, null, false)
        content.disposer = view
        toolWindow.contentManager.addContent(content)
    }

    companion object {
        /** The id the MCP tools views look the window up by: the product name (as in the welcome window's id) and "MCP Log". */
        val ID = CopilotOnboardingToolWindow.ID.removePrefix("Welcome to ") + " MCP Log"
    }
}

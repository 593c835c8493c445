/*
 * Acts both as a project startup activity and as the content factory of the window it registers.
 * After the project opens, execute registers the window on the right with this object as its
 * factory. The platform later calls createToolWindowContent to build the panel.
 */
package com.github.cyvotia.onboarding

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

/**
 * Registers the welcome tool window ([CopilotOnboardingToolWindow.ID]) when a project opens and fills it
 * with the onboarding pages.
 */
class CopilotOnboardingToolWindowFactory : ToolWindowFactory, ProjectActivity {
    override suspend fun execute(project: Project) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // Registration is queued through invokeLater. The id check leaves an already registered
        // window alone, so running again adds no second one.
        toolWindowManager.invokeLater {
            if (toolWindowManager.getToolWindow(CopilotOnboardingToolWindow.ID) == null) {
                toolWindowManager.registerToolWindow(
                    RegisterToolWindowTask(
                        id = CopilotOnboardingToolWindow.ID,
                        anchor = ToolWindowAnchor.RIGHT,
                        contentFactory = this,
                        icon = CopilotIcons.CopilotLearnToolWindow,
                    )
                )
            }
        }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = CopilotOnboardingToolWindow(toolWindow)
        panel.setContent(panel.getContent())
        // The content has no display name and is not lockable.
        toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, null, false))
    }
}

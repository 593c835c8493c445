/*
 * Fills the chat tool window: each call builds a fresh CopilotChatToolWindow for the project and
 * adds its content as a single untitled, non-closeable tab.
 */
package com.github.cyvotia.chat.window

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

internal class CopilotChatToolWindowFactory : ToolWindowFactory, DumbAware {

    companion object {
        const val ID = "GitHub Copilot Chat"
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val contentFactory = ContentFactory.SERVICE.getInstance()
        val copilotChatContent = contentFactory.createContent(CopilotChatToolWindow(project).getContent(), "", false)
        toolWindow.contentManager.addContent(copilotChatContent)
        toolWindow.isActive
    }

    /**
     * Always false, so the platform treats this tool window as not applicable to any project.
     */
    override fun isApplicable(project: Project) = false
}

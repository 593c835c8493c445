/*
 * Action that shows or hides the "GitHub Copilot Chat" tool window of the current project.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager

internal class ToggleChatVisibilityAction : AnAction(CopilotIcons.CopilotChatIcon) {
    override fun actionPerformed(e: AnActionEvent) {
        // Without a project, or if no tool window has that id, the action does nothing.
        e.project?.let {
            ToolWindowManager.getInstance(it)
                .getToolWindow("GitHub Copilot Chat")
                ?.let { toolWindow ->
                    if (toolWindow.isVisible) {
                        toolWindow.hide(null)
                    } else {
                        toolWindow.activate(null)
                    }
                }
        }
    }
}

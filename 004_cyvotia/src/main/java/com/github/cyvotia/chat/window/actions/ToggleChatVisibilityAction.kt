/*
 * Toggles the chat tool window for the event's project: it hides the window when it is both shown
 * and focused, and otherwise activates it.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager

class ToggleChatVisibilityAction :
    AnAction(
        /* text = */
        "Open GitHub Copilot Chat",
        /* description = */
        "Open the GitHub Copilot chat window",
        /* icon = */
        CopilotIcons.CopilotChatIcon,
    ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project there is no tool window manager to look up.
        if (e.project == null) return
        val toolWindowManager = ToolWindowManager.getInstance(e.project!!)
        val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot Chat")
        // If no tool window has that id, the action does nothing.
        toolWindow?.also {
            // A window that is visible but not focused is activated rather than hidden.
            if (it.isVisible && it.isActive) {
                it.hide(null)
            } else {
                it.activate(null) // calls show with focus.
            }
        }
    }
}

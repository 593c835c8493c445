// Stand-in for the IntelliJ Platform's ActivateToolWindowAction: a plain host implementation, not the real platform.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Opens the tool window [toolWindowId] of the event's project (hides it when it is the active one), shown with the
 * window's stripe title and icon; the tool window manager registers one for each tool window id it is given.
 */
class ActivateToolWindowAction(val toolWindowId: String) : AnAction(toolWindowId), DumbAware {
    private fun toolWindow(e: AnActionEvent): ToolWindow? = e.project?.let { ToolWindowManager.getInstance(it).getToolWindow(toolWindowId) }

    override fun update(e: AnActionEvent) {
        val tw = toolWindow(e)
        e.presentation.isEnabledAndVisible = tw != null && tw.isAvailable
        if (tw != null) {
            e.presentation.text = tw.stripeTitle
            e.presentation.icon = tw.icon
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val tw = toolWindow(e) ?: return
        if (tw.isActive) tw.hide() else tw.activate(null)
    }

    companion object {
        /** The action id of a tool window: "Activate", the id without its spaces, "ToolWindow". */
        @JvmStatic
        fun getActionIdForToolWindow(id: String): String = "Activate${id.replace(" ", "")}ToolWindow"

        /** Registers the action of the tool window [id] unless there is one. */
        @JvmStatic
        fun ensureToolWindowActionRegistered(id: String, actionManager: ActionManager) {
            val actionId = getActionIdForToolWindow(id)
            if (actionManager.getAction(actionId) == null) actionManager.registerAction(actionId, ActivateToolWindowAction(id))
        }
    }
}

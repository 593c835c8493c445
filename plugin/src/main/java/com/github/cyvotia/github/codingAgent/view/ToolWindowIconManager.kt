package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.util.messages.MessageBusConnection

/**
 * Shows a badge on the jobs tool window's icon when a job changes status while the window is hidden,
 * and removes it when the window is shown.
 */
class ToolWindowIconManager(
    private val project: Project,
    private val toolWindow: ToolWindow,
) {
    private var connection: MessageBusConnection? = null

    fun installToolWindowActivationListener(parentDisposable: Disposable) {
        connection = project.messageBus.connect(parentDisposable).also {
            it.subscribe(
                ToolWindowManagerListener.TOPIC,
                object : ToolWindowManagerListener {
                    override fun stateChanged(toolWindowManager: ToolWindowManager) {
                        if (toolWindow.isVisible) toolWindow.setIcon(CopilotIcons.CodingAgent)
                    }
                },
            )
        }
    }

    fun showNotificationBadge() {
        if (!toolWindow.isVisible) toolWindow.setIcon(CopilotIcons.CodingAgentWithIndicator)
    }

    fun dispose() {
        connection?.disconnect()
        connection = null
    }
}

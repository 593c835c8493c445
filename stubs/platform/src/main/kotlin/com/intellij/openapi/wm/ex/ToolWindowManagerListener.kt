// Stand-in for the IntelliJ Platform's ToolWindowManagerListener: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener : java.util.EventListener {
    fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {}
    fun toolWindowUnregistered(id: String, toolWindow: ToolWindow) {}
    fun stateChanged(toolWindowManager: ToolWindowManager) {}
    fun toolWindowShown(toolWindow: ToolWindow) {}

    companion object {
        @JvmField
        @Topic.ProjectLevel
        val TOPIC: Topic<ToolWindowManagerListener> = Topic("tool window events", ToolWindowManagerListener::class.java)
    }
}

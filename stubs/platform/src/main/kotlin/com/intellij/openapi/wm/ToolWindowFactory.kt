// Stand-in for the IntelliJ Platform's ToolWindowFactory: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
    fun init(toolWindow: ToolWindow) {}
    fun shouldBeAvailable(project: Project): Boolean = true
    suspend fun isApplicableAsync(project: Project): Boolean = true
    val icon: javax.swing.Icon? get() = null
    val anchor: ToolWindowAnchor? get() = null
}

package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.WindowManager

/**
 * Finds the project a tool call acts on. The agent's request names only the conversation, so the
 * project is the one whose window is active, else the first open project; null when none is open.
 */
@Service(Service.Level.APP)
class ToolInvocationManager {
    fun findProjectForInvocation(identifier: ToolInvocationIdentifier): Project? {
        val open = ProjectManager.getInstance().openProjects.filter { !it.isDisposed }
        if (open.size <= 1) return open.firstOrNull()
        return open.firstOrNull { WindowManager.getInstance().getFrame(it)?.isActive == true } ?: open.first()
    }
}

/*
 * Creates the chat window's content when the IDE first builds the tool window for a project. It
 * looks up that project's ChatSessionManager through an application service, then hands the tool
 * window and the manager to CopilotChatToolWindow, whose constructor puts in place all of the
 * content and listeners.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSessionManager
import com.github.cyvotia.chat.session.ChatSessionManagerProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class CopilotChatToolWindowFactory : ToolWindowFactory, DumbAware {

    /**
     * Set on each createToolWindowContent call; holds the last tool window built by this factory.
     */
    private var toolWindow: ToolWindow? = null

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val sessionManagerProvider = ApplicationManager.getApplication()
            .getService(ChatSessionManagerProvider::class.java)
            ?: throw RuntimeException("Cannot find service ${ChatSessionManagerProvider::class.java.name} (classloader: ${ChatSessionManagerProvider::class.java.classLoader}")
        // Each project gets its own session manager from the provider.
        val sessionManager: ChatSessionManager = sessionManagerProvider.getChatSessionManager(project)
        this.toolWindow = toolWindow

        // The result is not stored; the listener registrations made in its constructor keep it
        // reachable.
        CopilotChatToolWindow(toolWindow, sessionManager)
    }
}

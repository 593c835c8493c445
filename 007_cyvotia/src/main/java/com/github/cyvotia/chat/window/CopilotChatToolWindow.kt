/*
 * Hosts one chat session in a tool-window panel: the session controller's component is the content
 * shown, and actions looked up by id join a toolbar action group.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import javax.swing.JComponent

internal class CopilotChatToolWindow(private val project: Project) : SimpleToolWindowPanel(true), DumbAware {

    private val actionManager = ActionManager.getInstance()
    private val defaultActionGroup = DefaultActionGroup("COPILOT_CHAT_CONTROLS", false)

    /**
     * Creating the controller subscribes it to the project's bus; getContent only ever returns the
     * first entry.
     */
    private val chatSessionControllers = mutableListOf(ChatSessionController(project))

    override fun getContent(): JComponent {
        return chatSessionControllers.first().component
    }

    /**
     * Ids unknown to the ActionManager are ignored.
     */
    fun addAction(id: String) {
        actionManager.getAction(id)?.let {
            defaultActionGroup.add(it)
        }
    }
}

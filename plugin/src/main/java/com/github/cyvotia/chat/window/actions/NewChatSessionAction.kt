/*
 * Toolbar action that asks listeners on the application message bus to create a new chat session
 * for the current project.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionCreateRequestListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware

/**
 * DumbAware lets the action run while the IDE is indexing.
 */
internal class NewChatSessionAction :
    AnAction("New Chat Session", "Create a new chat session", CopilotIcons.NewThread), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
        // The project may be null and is passed to subscribers as is; syncPublisher calls them
        // before actionPerformed returns.
        ApplicationManager.getApplication().messageBus
            .syncPublisher(ChatSessionCreateRequestListener.topic)
            .onSessionCreateRequest(e.project)
    }
}

/*
 * Requests a new chat session by publishing to the application message bus. Being DumbAware, the
 * action stays available while the IDE is indexing.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionCreateRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware

class NewConversationAction :
    AnAction(
        CopilotBundle.get("copilot.chat.session.action.new.conversation"),
        CopilotBundle.get("copilot.chat.session.action.new.conversation.description"),
        CopilotIcons.NewThread,
    ),
    DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // A sync publisher calls every subscriber on the current thread before returning.
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ChatSessionCreateRequestListener.topic)
        // The project may be null and is passed on unchanged, leaving that case to the
        // subscribers.
        publisher.onSessionCreateRequest(e.project)
    }
}

/*
 * Copies a chat message's raw markdown content to the clipboard and shows a notification; update
 * hides and disables the action whenever that content is empty.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.getBestProject
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager

class CopyMarkdownContentsAction(
    private val chatMessage: ChatMessage
) : AnAction(
    "Copy Message Contents",
    "Copy message markdown to clipboard",
    CopilotIcons.Copy
) {
    /**
     * Requests the event dispatch thread for update, which reads the message content on every
     * check.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    override fun actionPerformed(e: AnActionEvent) {
        // Copies the content unchanged, with no HTML rendering.
        copyToClipBoard(chatMessage.content)
        val notification = CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.chat.debug.copy.title"),
            CopilotBundle.get("copilot.chat.debug.copy.text"),
            NotificationType.INFORMATION,
            true
        )
        // Notifies the project from getBestProject rather than the event's project.
        notification.notify(ProjectManager.getInstance().getBestProject())
    }

    override fun update(e: AnActionEvent) {
        // Only show the action if the message content is not empty
        e.presentation.setEnabledAndVisible(chatMessage.content.isNotEmpty())
        // Runs after the presentation is set, so the base update sees the enabled and visible
        // state chosen here.
        super.update(e)
    }
}

/*
 * Copies a chat message's raw markdown content to the clipboard and shows an informational
 * notification. The action is enabled and visible only while the content is non-empty.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.getBestProject
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager

class CopyContentsAction(private val chatMessage: ChatMessage) : AnAction(
    "Copy Message Contents",
    "Copy message markdown to clipboard",
    CopilotIcons.Copy,
) {
    override fun actionPerformed(e: AnActionEvent) {
        copyToClipBoard(chatMessage.content)
        val copyNotification = CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.chat.debug.copy.title"),
            CopilotBundle.get("copilot.chat.debug.copy.text"),
            NotificationType.INFORMATION,
            true,
        )
        // The notification goes to the project picked by getBestProject rather than the event's
        // project. Unlike the code-block copy, no timer expires it.
        copyNotification.notify(ProjectManager.getInstance().getBestProject())
    }

    override fun update(e: AnActionEvent) {
        // This is re-checked on each update, so the button appears once streamed content arrives.
        e.presentation.isEnabledAndVisible = chatMessage.content.isNotEmpty()
        super.update(e)
    }
}

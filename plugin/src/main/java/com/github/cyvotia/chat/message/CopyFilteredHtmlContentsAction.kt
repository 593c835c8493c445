/*
 * Debug action that renders a chat message's markdown to HTML through ChatMarkdownTransformer,
 * puts that HTML on the clipboard and shows a notification.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.getBestProject
import com.intellij.icons.AllIcons
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager

class CopyFilteredHtmlContentsAction(
    private val chatMessage: ChatMessage
) : AnAction(
    "Copy Filtered HTML Contents",
    "Copy filtered HTML to clipboard",
    AllIcons.Actions.ChangeView
) {
    override fun actionPerformed(e: AnActionEvent) {
        // Converts at click time, so the HTML reflects the message content as it is then, even
        // when that content is empty.
        copyToClipBoard(ChatMarkdownTransformer.toHtml(chatMessage.content))
        val notification = CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.chat.debug.copy.title"),
            CopilotBundle.get("copilot.chat.debug.copy.text"),
            NotificationType.INFORMATION,
            true
        )
        // Notifies the project from getBestProject rather than the event's project.
        notification.notify(ProjectManager.getInstance().getBestProject())
    }
}

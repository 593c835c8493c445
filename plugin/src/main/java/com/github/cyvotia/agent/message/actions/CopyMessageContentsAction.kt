/*
 * Offers an action that copies the first non-empty text of a chat message to the clipboard, then
 * shows an information notification. The update method hides the action unless the message's chat
 * mode is "Ask" and getCopyableText finds text. actionPerformed repeats that lookup and does
 * nothing if either the message or the text is missing.
 */
package com.github.cyvotia.agent.message.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.getBestProject
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager

class CopyMessageContentsAction : AnAction(
    "Copy Message Contents",
    "Copy message contents to clipboard",
    CopilotIcons.Copy
) {
    /**
     * update runs on the event dispatch thread, where it reads the data context and sets the
     * presentation directly.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        val message = e.dataContext.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        val copyableText = getCopyableText(message.contents) ?: return
        copyToClipBoard(copyableText)
        CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.chat.debug.copy.title"),
            CopilotBundle.get("copilot.chat.debug.copy.text"),
            NotificationType.INFORMATION,
            true
        ).notify(ProjectManager.getInstance().getBestProject())
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // With no message in the data context, update returns early, so the presentation keeps
        // whatever super.update left.
        val message = e.dataContext.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        val copyableText = getCopyableText(message.contents)
        val chatModeKind = message.chatMode

        e.presentation.isEnabledAndVisible = chatModeKind == "Ask" && copyableText != null
    }
}

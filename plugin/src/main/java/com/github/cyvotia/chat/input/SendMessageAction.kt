/*
 * Toolbar action with the Send icon and localized text that only runs the callback given to its
 * constructor. Its update calls run on the UI thread, as EDT requests.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class SendMessageAction(private val sendMessageAction: () -> Unit) : AnAction(
    CopilotBundle.get("copilot.chat.input.send.action"),
    CopilotBundle.get("copilot.chat.input.send.action.description"),
    CopilotIcons.Send
) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        sendMessageAction()
    }
}

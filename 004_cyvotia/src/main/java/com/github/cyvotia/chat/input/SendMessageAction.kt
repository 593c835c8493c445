/*
 * Toolbar action that submits the linked text area's content, taking the same path as the text
 * area's own submit.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class SendMessageAction(
    val textInputArea: CopilotChatInputTextArea,
) : AnAction(
    CopilotBundle.get("copilot.chat.input.send.action"),
    CopilotBundle.get("copilot.chat.input.send.action.description"),
    CopilotIcons.Airplane
) {
    /**
     * Updates run on the EDT because the action works with Swing components.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        textInputArea.submit()
    }
}

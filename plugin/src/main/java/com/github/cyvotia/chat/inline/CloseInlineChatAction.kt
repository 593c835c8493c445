/*
 * An IDE action, with a localized title and description and a close icon, that closes the inline
 * chat attached to the editor it was built with.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor

class CloseInlineChatAction(val editor: Editor) : AnAction(
    CopilotBundle.get("copilot.chat.inline.full.title"),
    CopilotBundle.get("copilot.chat.inline.close.action.description"),
    AllIcons.Actions.Close
) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(event: AnActionEvent) {
        // Uses the captured editor rather than the event's data context, so it always targets its
        // own editor.
        InlineChatService.closeInlineChat(editor)
    }
}

/*
 * Action with a close icon that asks the application-level InlineChatService to close the inline
 * chat of the editor it was built with.
 */
package com.github.cyvotia.chat.inline

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

/**
 * An action to close the inline chat.
 *
 * [editor] Current editor.
 */
class CloseInlineChatAction(val editor: Editor) : AnAction("Close Inline Chat", "Close inline chat", AllIcons.Actions.Close) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(event: AnActionEvent) {
        // The event's own context is unused, so only the editor passed to the constructor selects
        // which chat closes.
        service<InlineChatService>().closeInlineChat(editor)
    }
}

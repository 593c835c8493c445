/*
 * Toolbar action that asks the supplied RetryMessage handler to regenerate the message component
 * it was built for. It is shown only while that message has content.
 */
package com.github.cyvotia.chat.message

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class RetryMessageAction(private val messageComponent: MessageComponent, val action: RetryMessage) :
    AnAction("Retry", "Retry this response", AllIcons.Actions.Refresh) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        this.action.retry(messageComponent)
    }

    override fun update(e: AnActionEvent) {
        // Empty content both hides and disables the action; any non-empty content shows and
        // enables it.
        e.presentation.setEnabledAndVisible(messageComponent.chatMessage.content.isNotEmpty())
        super.update(e)
    }
}

/*
 * Toolbar action that removes one chat message. A click passes the message component it was built
 * for to the supplied DeleteMessage handler, which does the actual removal.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteMessageAction(private val messageComponent: MessageComponent, val action: DeleteMessage) :
    AnAction("Delete", "Delete this message", CopilotIcons.Delete) {
    /**
     * Update checks for this action run on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        this.action.delete(messageComponent)
    }
}

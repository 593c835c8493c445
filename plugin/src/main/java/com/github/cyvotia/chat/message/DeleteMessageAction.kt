/*
 * A "Delete" button that, when triggered, passes its message component to the supplied
 * DeleteMessage handler, which performs the removal.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteMessageAction(private val messageComponent: MessageComponent, val action: DeleteMessage) : AnAction(
    "Delete",
    "Delete this message",
    CopilotIcons.Delete,
) {
    override fun actionPerformed(e: AnActionEvent) {
        action.delete(messageComponent)
    }
}

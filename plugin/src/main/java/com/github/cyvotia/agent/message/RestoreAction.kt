/*
 * Toolbar action that publishes a restore-to-checkpoint event carrying the message and the
 * component it was built with. Subscribers to that topic, on the message bus taken from the
 * action's data context, do the restoring.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Restores the files of the working set to their state before this request.
 */
class RestoreAction(
    private val message: CopilotAgentMessage,
    private val messageComponent: CopilotAgentMessageComponent,
) : DumbAwareAction("Restore Checkpoint", "Restore files to checkpoint content", AllIcons.Actions.Undo) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without a message bus in the event's data context, the click does nothing.
        val messageBus = e.getData(CopilotAgentDataKeys.MESSAGE_BUS) ?: return
        messageBus.syncPublisher(RestoreToCheckpointListener.TOPIC).onRestoreToCheckpoint(messageComponent, message)
    }
}

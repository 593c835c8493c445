/*
 * Toolbar action that only calls the stop callback its creator passes in; it keeps no state of its
 * own.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class StopAction(
    private val onStop: () -> Unit
) : AnAction(
    CopilotBundle.get("copilot.chat.input.stop.action"),
    CopilotBundle.get("copilot.chat.input.stop.action.description"),
    CopilotIcons.Stop
) {
    /**
     * Updates are checked on the EDT, alongside the other chat input actions.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    override fun actionPerformed(e: AnActionEvent) {
        onStop()
    }
}

/*
 * Provides the chat input's stop button, which releases the session lock and then cancels every
 * response still streaming through the shared session controller.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class StopAction(private val chatSessionController: ChatSessionController) : AnAction(
  CopilotBundle.get("copilot.chat.input.stop.action"),
  CopilotBundle.get("copilot.chat.input.stop.action.description"),
  AllIcons.Actions.Suspend,
) {
  override fun actionPerformed(e: AnActionEvent) {
    // Unlock runs before the streams are stopped.
    chatSessionController.unlockSession()
    chatSessionController.stopActiveResponses()
  }
}

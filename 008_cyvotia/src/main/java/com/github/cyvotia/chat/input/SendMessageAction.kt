/*
 * Registers a toolbar action with a localized label and airplane icon; triggering it sends
 * whatever the given chat input area holds.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class SendMessageAction(val textInputArea: CopilotChatInputTextArea) : AnAction(
  CopilotBundle.get("copilot.chat.input.send.action"),
  CopilotBundle.get("copilot.chat.input.send.action.description"),
  CopilotIcons.Airplane,
) {
  /**
   * Defers entirely to the text area's own submit logic.
   */
  override fun actionPerformed(e: AnActionEvent) = textInputArea.submit()
}

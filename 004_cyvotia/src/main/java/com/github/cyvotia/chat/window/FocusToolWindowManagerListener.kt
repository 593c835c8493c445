/*
 * Focuses the chat input when the active tool window changes to the Copilot Chat window.
 * stateChanged remembers the last active tool window ID, so repeated events for the same window do
 * nothing. The focus request is queued with invokeLater and targets the current session of the
 * manager passed in.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSessionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

class FocusToolWindowManagerListener(
    private val chatSessionManager: com.github.cyvotia.chat.session.ChatSessionManager
) : ToolWindowManagerListener {
    private var previousActiveWindowId: String = ""

    override fun stateChanged(toolWindowManager: ToolWindowManager) {
        if (previousActiveWindowId == toolWindowManager.activeToolWindowId) {
            return
        }
        previousActiveWindowId = toolWindowManager.activeToolWindowId.toString()
        if (previousActiveWindowId == CopilotChatToolWindow.ID) {
            ApplicationManager.getApplication().invokeLater {
                // The manager's current controller is read when the task runs, so focus goes to
                // whichever session is current at that moment.
                chatSessionManager.currentChatSessionController.component.chatSessionComponent.chatInputPanel.textInputArea.requestFocusInWindow()
            }
        }
        super.stateChanged(toolWindowManager)
    }
}

/*
 * Moves keyboard focus to the chat input field whenever the chat tool window becomes the active
 * tool window. It remembers the last active tool window id, so repeated stateChanged calls for the
 * same window do not queue extra focus requests.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSessionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

internal class FocusToolWindowManagerListener(
    private val chatSessionManager: ChatSessionManager
) : ToolWindowManagerListener {

    /**
     * Starting empty makes the first state change with an active window go through.
     */
    private var previousActiveWindowId = ""

    override fun stateChanged(toolWindowManager: ToolWindowManager) {
        // Prevent multiple invokeLater calls for the same tool window focus change
        if (previousActiveWindowId == toolWindowManager.activeToolWindowId) return
        // A null active id is stored as the text "null", which never equals the chat window's ID.
        previousActiveWindowId = toolWindowManager.activeToolWindowId.toString()

        if (previousActiveWindowId == CopilotChatToolWindow.ID) {
            // Deferred so the focus request runs after the tool window manager finishes activating
            // the window.
            ApplicationManager.getApplication().invokeLater {
                chatSessionManager.currentChatSessionController.component.chatInputPanel.textInputArea.requestFocusInWindow()
            }
        }
        // Forwards to the interface's default handling after the focus logic.
        super.stateChanged(toolWindowManager)
    }
}

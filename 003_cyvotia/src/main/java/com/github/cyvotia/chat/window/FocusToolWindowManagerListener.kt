/*
 * Moves keyboard focus to the chat input text area each time the active tool window changes to the
 * chat window, and ignores state changes that keep the same active window.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.session.ChatSessionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/**
 * a [ToolWindowManagerListener] which sets the focus on the Chat Input Text Area whenever
 * the Chat Tool Window is activated.
 */
class FocusToolWindowManagerListener(private val chatSessionManager: ChatSessionManager) : ToolWindowManagerListener {
    /**
     * Holds the last active id as text; a null id becomes the string "null" after toString.
     */
    private var previousActiveWindowId = ""

    override fun stateChanged(toolWindowManager: ToolWindowManager) {
        if (previousActiveWindowId == toolWindowManager.activeToolWindowId) {
            return
        }

        previousActiveWindowId = toolWindowManager.activeToolWindowId.toString()

        if (previousActiveWindowId == "GitHub Copilot Chat") {
            // Focus is requested later on the event thread, not inside this listener callback.
            ApplicationManager.getApplication().invokeLater {
                chatSessionManager.currentChatSessionController.component
                    .chatSessionComponent
                    .chatInputPanel
                    .textInputArea
                    .requestFocusInWindow()
            }
        }

        super.stateChanged(toolWindowManager)
    }
}

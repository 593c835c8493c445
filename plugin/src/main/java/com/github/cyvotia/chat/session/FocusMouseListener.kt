/*
 * Moves keyboard focus to the chat input's text area after a click, deferred with invokeLater so
 * it runs after the click's own event handling.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.CopilotChatInputPanel
import com.intellij.openapi.application.ApplicationManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class FocusMouseListener(private val chatInputPanel: CopilotChatInputPanel) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        ApplicationManager.getApplication().invokeLater {
            chatInputPanel.textInputArea.requestFocusInWindow()
        }
    }
}

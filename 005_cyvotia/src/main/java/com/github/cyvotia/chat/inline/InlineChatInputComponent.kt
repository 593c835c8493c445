/*
 * A wrapping, transparent, focusable text area for the inline prompt that closes the inline chat
 * when Escape is pressed.
 */
package com.github.cyvotia.chat.inline

import com.intellij.ui.components.JBTextArea
import javax.swing.BorderFactory

class InlineChatInputComponent(inlineChatInputPanel: InlineChatInputPanel) : JBTextArea() {
    init {
        isOpaque = false
        isFocusable = true
        lineWrap = true
        wrapStyleWord = true
        font = com.github.cyvotia.ui.Font.medium
        border = BorderFactory.createEmptyBorder(8, 5, 8, 5)

        // Listener to close the inline chat on escape
        addKeyListener(CloseOnEscapeKeyListener(inlineChatInputPanel.inlineChatComponent))
    }
}

/*
 * Key listener that closes its inline chat component through InlineChatService when Escape is
 * pressed.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.components.service

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class CloseOnEscapeKeyListener(private val component: InlineChatComponent) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent?) {
        // Null events and all other keys are ignored.
        if (e != null && e.keyCode == KeyEvent.VK_ESCAPE) {
            service<InlineChatService>().closeInlineChat(component)
        }
    }
}

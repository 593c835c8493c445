/*
 * Inserts a newline into the inline chat input, replacing any selected text, each time the action
 * fires.
 */
package com.github.cyvotia.chat.inline

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

class NewlineAction(private val textArea: InlineChatInputComponent) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent?) { textArea.replaceSelection("\n") }
}

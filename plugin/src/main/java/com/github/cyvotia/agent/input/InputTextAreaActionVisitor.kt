/*
 * Defines the shared contract for installing custom key bindings on a chat input text area.
 */
package com.github.cyvotia.agent.input

import javax.swing.text.JTextComponent

interface InputTextAreaActionVisitor {
    fun addActions(textArea: JTextComponent)
}

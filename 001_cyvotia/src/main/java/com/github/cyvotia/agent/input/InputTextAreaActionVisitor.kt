/*
 * Defines the shared contract for installing custom key bindings on a chat input text area.
 */
package com.github.cyvotia.agent.input

import com.intellij.ui.components.JBTextArea

interface InputTextAreaActionVisitor {
    fun addActions(textArea: JBTextArea)
}

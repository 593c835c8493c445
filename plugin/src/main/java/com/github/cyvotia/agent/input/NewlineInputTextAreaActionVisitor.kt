/*
 * Binds Shift+Enter to insert a line break at the caret, which leaves plain Enter free for another
 * binding. The text is rebuilt from the two halves around the caret, and the caret is placed just
 * after the new newline. For example, "abc" with the caret at 2 becomes "ab\nc" with the caret at
 * 3.
 */
package com.github.cyvotia.agent.input

import javax.swing.text.JTextComponent

import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.KeyStroke

object NewlineInputTextAreaActionVisitor: InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.actionMap.put("newlineAction", newlineAction(textArea))
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "newlineAction")
    }

    private fun newlineAction(textArea: JTextComponent): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                val previousPosition = textArea.caretPosition
                // Only caretPosition is used, so selected text stays in place rather than being
                // replaced by the newline.
                textArea.text = textArea.text.substring(0, textArea.caretPosition) + "\n" + textArea.text.substring(textArea.caretPosition)
                textArea.caretPosition = previousPosition + 1
            }
        }
    }
}

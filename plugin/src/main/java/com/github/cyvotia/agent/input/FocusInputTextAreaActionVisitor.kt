/*
 * Makes Tab and Shift+Tab move keyboard focus out of the text area instead of inserting a tab
 * character, by binding both keystrokes to custom actions. When a prompt template popup controller
 * is supplied and its popup is showing, Tab confirms the highlighted template instead. The
 * single-argument override passes no controller, so Tab there always moves focus.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.template.PromptTemplatePopupController
import javax.swing.text.JTextComponent

import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.KeyStroke

object FocusInputTextAreaActionVisitor: InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        addActions(textArea, null)
    }

    fun addActions(textArea: JTextComponent, promptTemplatePopupController: PromptTemplatePopupController?) {
        textArea.actionMap.put("tabAction", tabAction(textArea, promptTemplatePopupController))
        // Shift+Tab never checks the popup and always moves focus backward.
        textArea.actionMap.put("shiftTabAction", shiftTabAction(textArea))
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "shiftTabAction")
    }

    private fun tabAction(textArea: JTextComponent, promptTemplatePopupController: PromptTemplatePopupController?): AbstractAction {
        return object: AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                // A null controller makes the subject null, which falls to else, so a missing
                // controller acts like a closed popup.
                when (promptTemplatePopupController?.isPopupEnabled()) {
                    true -> promptTemplatePopupController.select()
                    else -> textArea.transferFocus()
                }
            }

        }
    }

    private fun shiftTabAction(textArea: JTextComponent): AbstractAction {
        return object: AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                textArea.transferFocusBackward()
            }
        }
    }
}

/*
 * Binds plain Enter to submit the input through the onSubmit callback. While the prompt template
 * popup is showing, Enter confirms the highlighted template instead. The default onSubmit does
 * nothing, so a caller must pass one for Enter to have any effect.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.template.PromptTemplatePopupController
import javax.swing.text.JTextComponent

import java.awt.event.ActionEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.KeyStroke

class SubmitInputTextAreaActionVisitor(private val onSubmit: () -> Unit = {}, private val promptTemplatePopupController: PromptTemplatePopupController): InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.actionMap.put("enterAction", enterAction())
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction")
    }

    private fun enterAction(): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (promptTemplatePopupController.isPopupEnabled()) {
                    promptTemplatePopupController.select()
                } else {
                    // The action never reads or clears the text; that is up to the callback.
                    onSubmit.invoke()
                }
            }
        }
    }
}

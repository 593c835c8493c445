/*
 * Wraps the text area's existing up, down and enter actions so that, while the context popup is
 * showing, those keys move through and pick from the popup's reference list; otherwise each
 * wrapper calls the action it replaced. The wrapped actions are read from the action map when
 * addActions runs. So this visitor must be applied after any visitor that installs its own
 * upAction, downAction or enterAction, or those bindings would be skipped. A key listener also
 * closes the popup when a space is typed. The popup state is held only by ContextPopupController
 * and is checked again on every key press.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.context.ContextPopupController
import javax.swing.text.JTextComponent

import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import javax.swing.AbstractAction

/**
 * Used to update the default up/down/enter actions when a context popup is showing (to allow for navigation of the reference list)
 *
 */
class ContextInputTextAreaActionVisitor(private val contextPopupController: ContextPopupController): InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        // The as? cast yields null when the key is missing or holds an action of another type, in
        // which case the wrapper does nothing while the popup is closed.
        val originalUpAction = textArea.actionMap["upAction"] as? AbstractAction
        val originalDownAction = textArea.actionMap["downAction"] as? AbstractAction
        textArea.actionMap.put("upAction", contextAwareUpAction(originalUpAction))
        textArea.actionMap.put("downAction", contextAwareDownAction(originalDownAction))

        val originalEnterAction = textArea.actionMap["enterAction"] as? AbstractAction
        textArea.actionMap.put("enterAction", contextAwareEnterAction(originalEnterAction))

        // Typing a space while the popup is showing closes the popup.
        textArea.addKeyListener(object: KeyAdapter() {
            // The event is not consumed, so the space is still inserted into the text after the
            // popup closes.
            override fun keyTyped(e: KeyEvent) {
                if (e.keyChar == ' ' && contextPopupController.isPopupEnabled) {
                    contextPopupController.close()
                }
            }
        })
    }

    /**
     * The three wrappers below share one pattern: popup showing means navigate or select,
     * otherwise delegate.
     */
    private fun contextAwareUpAction(originalAction: AbstractAction?): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (contextPopupController.isPopupEnabled) {
                    contextPopupController.highlightPrevious()
                } else {
                    originalAction?.actionPerformed(e)
                }
            }
        }
    }

    private fun contextAwareDownAction(originalAction: AbstractAction?): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (contextPopupController.isPopupEnabled) {
                    contextPopupController.highlightNext()
                } else {
                    originalAction?.actionPerformed(e)
                }
            }
        }
    }

    private fun contextAwareEnterAction(originalAction: AbstractAction?): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (contextPopupController.isPopupEnabled) {
                    contextPopupController.select(null)
                } else {
                    originalAction?.actionPerformed(e)
                }
            }
        }
    }

}

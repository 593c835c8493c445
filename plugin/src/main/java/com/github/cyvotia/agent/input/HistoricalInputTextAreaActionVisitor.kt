/*
 * Lets Up and Down step through earlier inputs from InputHistory while keeping normal line-by-line
 * caret movement in multi-line text. History is used only when the caret is already at the very
 * start (Up) or the very end (Down). Otherwise the key first tries to move the caret one line. If
 * the caret does not move, it jumps to the start or end, so the next press reaches history. While
 * the prompt template popup is showing, the keys move its highlight instead.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.template.PromptTemplatePopupController
import javax.swing.text.JTextComponent

import java.awt.event.ActionEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.KeyStroke

class HistoricalInputTextAreaActionVisitor(private val history: InputHistory, private val promptTemplatePopupController: PromptTemplatePopupController): InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.actionMap.put("upAction", upAction(textArea))
        textArea.actionMap.put("downAction", downAction(textArea))
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downAction")
    }

    private fun upAction(textArea: JTextComponent): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (promptTemplatePopupController.isPopupEnabled()) {
                    promptTemplatePopupController.highlightPrevious()
                } else {
                    // Lazy because the Success branch never needs the built-in caret-up action.
                    val defaultAction by lazy { textArea.actionMap["caret-up"] }
                    // Example: with "ab\ncd" and the caret at 1 on the first line, caret-up leaves
                    // it at 1, so it is set to 0; only the next Up reads history.
                    if (textArea.caretPosition == 0) {
                        // The current text is passed to history.older; any result other than
                        // Success falls back to ordinary caret-up.
                        when (val result = history.older(textArea.text)) {
                            is InputHistoryResult.Success -> {
                                textArea.text = result.input
                                // Leaving the caret at 0 means another Up goes straight to the
                                // next older entry.
                                textArea.caretPosition = 0
                            }
                            else -> defaultAction.actionPerformed(e)
                        }
                    } else {
                        // Attempt to move caret up
                        val previousCaretPosition = textArea.caretPosition
                        defaultAction.actionPerformed(e)
                        // An unchanged position means the caret was already on the first line.
                        if (previousCaretPosition == textArea.caretPosition) {
                            // Caret didn't move, so move it to the beginning
                            textArea.caretPosition = 0
                        }
                    }
                }
            }
        }
    }

    private fun downAction(textArea: JTextComponent): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (promptTemplatePopupController.isPopupEnabled()) {
                    promptTemplatePopupController.highlightNext()
                } else {
                    val defaultAction by lazy { textArea.actionMap["caret-down"] }
                    // An empty field has length 0, so the caret at 0 also counts as the end here.
                    if (textArea.caretPosition == textArea.text.length) {
                        when (val result = history.newer(textArea.text)) {
                            is InputHistoryResult.Success -> {
                                textArea.text = result.input
                                // Putting the caret at the end lets another Down continue to newer
                                // entries at once.
                                textArea.caretPosition = textArea.text.length
                            }
                            is InputHistoryResult.EndOfHistory -> {
                                // Reaching the end of history clears the field, leaving the caret
                                // at 0, which equals the new length.
                                textArea.text = ""
                            }
                            is InputHistoryResult.NotAPreviousInput -> defaultAction.actionPerformed(e)
                        }
                    } else {
                        // Attempt to move caret down
                        val previousCaretPosition = textArea.caretPosition
                        defaultAction.actionPerformed(e)
                        // An unchanged position means the caret was already on the last line.
                        if (previousCaretPosition == textArea.caretPosition) {
                            // Caret didn't move, so move it to the end
                            textArea.caretPosition = textArea.text.length
                        }

                    }
                }
            }
        }
    }
}

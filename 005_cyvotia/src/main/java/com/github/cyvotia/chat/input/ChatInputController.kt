/*
 * Wires keyboard handling for the chat input text area. Up, Down, Enter and Tab serve the prompt
 * template popup first when it is enabled; otherwise Up and Down walk the session's input history,
 * Enter submits, and Shift+Enter inserts a line break. lastInput caches the draft last sent to the
 * session controller, so updateInput forwards only changes, and the constructor restores that
 * draft into the text area.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.chat.session.SessionController
import com.intellij.ui.components.JBTextArea

import java.awt.event.ActionEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.KeyStroke

class ChatInputController(
    private val textArea: JBTextArea,
    private val chatSessionController: SessionController,
    private val promptTemplatePopupController: PromptTemplatePopupController,
    val onSubmit: (userQuestion: String) -> Unit,
) {
    private var lastInput: String? = chatSessionController.sessionInput

    private val upAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            if(promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.highlightPrevious()
            } else {
                // history.older receives the current text; on anything but Success the text is
                // left as it is, and on Success the caret moves to the end.
                val result = chatSessionController.session.history.older(textArea.text)
                if(result is InputHistoryResult.Success) {
                    textArea.text = result.input
                    textArea.caretPosition = textArea.text.length
                }
            }
        }
    }

    private val downAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            if(promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.highlightNext()
            } else {
                val result = chatSessionController.session.history.newer(textArea.text)
                if(result is InputHistoryResult.Success) {
                    textArea.text = result.input
                    textArea.caretPosition = textArea.text.length
                } else if(result is InputHistoryResult.EndOfHistory) {
                    textArea.text = ""
                }
            }
        }
    }

    private val enterAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            if(promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.select {
                    // Picking a template replaces the whole text with a slash and its id, so an id
                    // of x gives /x.
                    textArea.text =  "/" + it.conversationPromptTemplate.id
                }
            } else {
                submit()
            }
        }
    }

    private val tabAction = object : AbstractAction() {
        // Tab is mapped in place of the text area's default, so it does nothing while the popup is
        // disabled.
        override fun actionPerformed(e: ActionEvent?) {
            if(promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.select {
                    textArea.text =  "/" + it.conversationPromptTemplate.id
                }
            }
        }
    }

    private val newlineAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            if(!promptTemplatePopupController.isPopupEnabled) {
                val previousPosition = textArea.caretPosition
                // Splits the text at the caret and puts the caret after the new line break: for ab
                // with the caret at 1, the text becomes a, newline, b and the caret moves to 2.
                textArea.text = textArea.text.substring(0, textArea.caretPosition) + "\n" + textArea.text.substring(textArea.caretPosition)
                textArea.caretPosition = previousPosition + 1
            }
        }
    }

    init {
        lastInput?.let { textArea.text = it }

        textArea.actionMap.put("upAction", upAction)
        textArea.actionMap.put("downAction", downAction)
        textArea.actionMap.put("enterAction", enterAction)
        textArea.actionMap.put("tabAction", tabAction)
        textArea.actionMap.put("newlineAction", newlineAction)
        // These keys go into the text area's default input map, which applies while it has focus
        // and overrides its own Up, Down, Enter and Tab handling.
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "newlineAction")
    }

    fun submit() {
        // Blank text or a locked session leaves the field untouched.
        if (textArea.text.isNotBlank() && chatSessionController.isUnlocked(chatSessionController.session)) {
            val userQuestion = textArea.text.trim()
            textArea.text = ""

            // The stored draft is reset to null before onSubmit runs with the trimmed question.
            updateInput(null)
            onSubmit(userQuestion)
        }
    }

    fun stop() {
        chatSessionController.stopActiveResponses(false)
    }

    fun updateInput(input: String?) {
        // Skips the session call when the value has not changed, including when both are null.
        if (input != lastInput) {
            lastInput = input
            chatSessionController.updateInput(input)
        }
    }
}

/*
 * Routes keyboard input in an edit-session text area. Up, Down, Enter and Tab first serve the
 * prompt-template popup when it is open. Otherwise Up and Down walk the session's input history
 * once the caret reaches the start or end of the text, and Enter submits. Submitting clears the
 * field and resets the stored session input before passing the trimmed text to `onSubmit`.
 * `lastInput` mirrors what was last sent to the session controller, so repeated identical updates
 * are skipped.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.edit.session.SessionController
import com.github.cyvotia.agent.input.textAreaActions.NavigationInputTextAreaActionVisitor
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.template.PromptTemplatePopupController
import com.intellij.ui.components.JBTextArea
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.KeyStroke

class EditInputController(
    private val textArea: JBTextArea,
    private val editSessionController: SessionController,
    private val promptTemplatePopupController: PromptTemplatePopupController,
    val onSubmit: (String) -> Unit
) {
    /**
     * Starts as the session's saved input, so a reopened session restores its draft in `init`;
     * `updateInput` keeps it in sync with the controller.
     */
    private var lastInput = editSessionController.getSessionInput()

    private val upAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // An open popup takes the key for moving its highlight, so the history and caret logic
            // below never runs while it is shown.
            if (promptTemplatePopupController.isPopupEnabled()) {
                promptTemplatePopupController.highlightPrevious()
            } else if (textArea.caretPosition == 0) {
                // The current text goes to `older`. On `Success` the text is replaced and the
                // caret put at 0, so the next Up keeps stepping back; any other result falls back
                // to the standard `caret-up` movement.
                when (val history = editSessionController.session.history.older(textArea.text)) {
                    is InputHistoryResult.Success -> {
                        textArea.text = history.input
                        textArea.caretPosition = 0
                    }

                    is InputHistoryResult.NotAPreviousInput -> textArea.actionMap["caret-up"].actionPerformed(e)
                    is InputHistoryResult.EndOfHistory -> textArea.actionMap["caret-up"].actionPerformed(e)
                }
            } else {
                val caretPosition = textArea.caretPosition
                textArea.actionMap["caret-up"].actionPerformed(e)
                // If `caret-up` did not move the caret, it is on the first line, so it jumps to 0;
                // for example, caret 5 on line one goes to 0, and the next Up reaches history.
                if (caretPosition == textArea.caretPosition) {
                    textArea.caretPosition = 0
                }
            }
        }
    }

    private val downAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (promptTemplatePopupController.isPopupEnabled()) {
                promptTemplatePopupController.highlightNext()
            } else if (textArea.caretPosition == textArea.text.length) {
                // This mirrors Up at the end of the text. `EndOfHistory` empties the field rather
                // than moving the caret, which acts as stepping past the newest entry.
                when (val history = editSessionController.session.history.newer(textArea.text)) {
                    is InputHistoryResult.Success -> {
                        textArea.text = history.input
                        // The caret is placed at the end so the next Down press keeps moving to
                        // newer entries.
                        textArea.caretPosition = textArea.text.length
                    }

                    is InputHistoryResult.NotAPreviousInput -> textArea.actionMap["caret-down"].actionPerformed(e)
                    is InputHistoryResult.EndOfHistory -> textArea.text = ""
                }
            } else {
                val caretPosition = textArea.caretPosition
                textArea.actionMap["caret-down"].actionPerformed(e)
                // If `caret-down` did not move the caret, it is on the last line, so it jumps to
                // the end and arms the next Down for history.
                if (caretPosition == textArea.caretPosition) {
                    textArea.caretPosition = textArea.text.length
                }
            }
        }
    }

    private val enterAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (promptTemplatePopupController.isPopupEnabled()) {
                promptTemplatePopupController.select()
            } else {
                submit()
            }
        }
    }

    private val tabAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (promptTemplatePopupController.isPopupEnabled()) {
                promptTemplatePopupController.select()
            } else {
                // Tab moves focus instead of inserting a tab character, because this binding
                // replaces the text area's default for the key.
                textArea.transferFocus()
            }
        }
    }

    private val shiftTabAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            textArea.transferFocusBackward()
        }
    }

    private val newlineAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // Setting `text` moves the caret, so the old position is saved first.
            val caretPosition = textArea.caretPosition
            // The newline is spliced in at the caret. For example, "abc" with the caret at 2
            // becomes "ab\nc", and the caret goes to 3, just after the break.
            textArea.text = textArea.text.substring(0, textArea.caretPosition) + "\n" + textArea.text.substring(textArea.caretPosition)
            textArea.caretPosition = caretPosition + 1
        }
    }

    private val homeAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            NavigationInputTextAreaActionVisitor.moveToLineStart(textArea)
        }
    }

    private val endAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            NavigationInputTextAreaActionVisitor.moveToLineEnd(textArea)
        }
    }

    private val pageUpAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            NavigationInputTextAreaActionVisitor.movePageUp(textArea)
        }
    }

    private val pageDownAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            NavigationInputTextAreaActionVisitor.movePageDown(textArea)
        }
    }

    init {
        lastInput?.let { textArea.text = it }

        // The actions are named in the `actionMap`, then keystrokes are pointed at those names in
        // the `inputMap`; both steps are needed for a key to reach its action.
        textArea.actionMap.put("upAction", upAction)
        textArea.actionMap.put("downAction", downAction)
        textArea.actionMap.put("enterAction", enterAction)
        textArea.actionMap.put("tabAction", tabAction)
        textArea.actionMap.put("shiftTabAction", shiftTabAction)
        textArea.actionMap.put("newlineAction", newlineAction)
        textArea.actionMap.put("homeAction", homeAction)
        textArea.actionMap.put("endAction", endAction)
        textArea.actionMap.put("pageUpAction", pageUpAction)
        textArea.actionMap.put("pageDownAction", pageDownAction)

        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downAction")
        // Plain Enter submits, while Shift+Enter (bound below) inserts a newline.
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "shiftTabAction")
        textArea.inputMap.put(
            KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER,
                KeyEvent.SHIFT_DOWN_MASK
            ), "newlineAction"
        )
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "homeAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "endAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUpAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDownAction")
    }

    fun submit() {
        // Blank text or a locked session makes the call do nothing, and the typed text stays in
        // place.
        if (textArea.text.isNotBlank() && editSessionController.isUnlocked(editSessionController.session)) {
            val input = textArea.text.trim()
            // The field and the stored session input are both cleared before `onSubmit` runs, so
            // the callback sees an empty draft.
            textArea.text = ""
            updateInput(null)
            onSubmit(input)
        }
    }

    fun stop() {
        // Passes `false` on to the session controller's `stopActiveResponses`.
        editSessionController.stopActiveResponses(false)
    }

    fun updateInput(input: String?) {
        // Only changes are forwarded; `null` marks the input as cleared, and a repeat of
        // `lastInput` is ignored.
        if (input != lastInput) {
            lastInput = input
            editSessionController.updateInput(input)
        }
    }
}

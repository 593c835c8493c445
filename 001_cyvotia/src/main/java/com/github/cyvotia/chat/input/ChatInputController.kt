/*
 * Binds custom Swing actions to the keys of a chat input text area. Up, Down, Enter and Tab act
 * first on whichever popup is open, checking prompt templates before remote agents, then on caret
 * movement, and at the text edges on the session's input history. The init block restores any
 * saved session input into the text area. It then registers each action in the action map and
 * binds a keystroke to the same string key, so the names in both maps must match. submit and
 * updateInput share lastInput with the session controller, which keeps the text saved for the
 * session in step with what was sent or cleared.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.agent.input.textAreaActions.NavigationInputTextAreaActionVisitor
import com.github.cyvotia.chat.input.agent.NoOpRemoteAgentPopupController
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.template.PromptTemplatePopupController
import com.intellij.ui.components.JBTextArea
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.FocusManager
import javax.swing.KeyStroke
import javax.swing.text.DefaultEditorKit

/**
 * The ChatInputController class handles all of the input-field logic of the tool window. It assumes ownership of
 * the textArea and supports various functions such as menu navigation and message caching.
 *
 * @property textArea The JBTextArea that the controller will manage.
 * @property chatSessionController The session controller associated with the input field.
 * @property promptTemplatePopupController The popup controller for prompt templates that will activate with slash
 *   commands, allowing users to navigate and choose from predefined templates.
 * @property remoteAgentPopupController The optional popup controller for remote agent navigation and selection.
 * @property ignoredSkillsProvider Provides a snapshot of the active conversation's ignored Agent Skills.
 * @property onSubmit A lambda that will be called when the user submits a message with the request and ignored skills.
 */
class ChatInputController(
    private val textArea: JBTextArea,
    private val chatSessionController: SessionController,
    private val promptTemplatePopupController: PromptTemplatePopupController,
    private val remoteAgentPopupController: PopupController<RemoteAgentListItem> = NoOpRemoteAgentPopupController,
    private val ignoredSkillsProvider: () -> List<String>,
    val onSubmit: (String, List<String>) -> Unit
) {
    /**
     * Seeded from the session so a new controller for the same session shows the saved draft, and
     * used by updateInput to skip forwarding a value that has not changed.
     */
    private var lastInput: String? = chatSessionController.sessionInput

    /**
     * Handles the UP action for the textArea.
     *
     * Prioritizes:
     * 1. Active popup navigation (prompt templates or remote agents)
     * 2. Caret navigation within the current input
     * 3. Input history traversal when appropriate
     */
    private val upAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            when {
                promptTemplatePopupController.isPopupEnabled() -> promptTemplatePopupController.highlightPrevious()
                remoteAgentPopupController.isPopupEnabled() -> remoteAgentPopupController.highlightPrevious()
                // History is reached only when the caret sits at the very start of the text, so Up
                // inside a multi-line draft moves between lines first.
                textArea.caretPosition == 0 -> {
                    val inputHistory = chatSessionController.session.history
                    val result = inputHistory.older(textArea.text)

                    if (result is InputHistoryResult.Success) {
                        textArea.text = result.input
                        // Leaving the caret at 0 means the next Up goes straight back into the
                        // history branch and steps further back.
                        textArea.caretPosition = 0
                    } else {
                        // When history has nothing older, the normal caret-up behaviour runs
                        // instead.
                        textArea.actionMap[DefaultEditorKit.upAction].actionPerformed(e)
                    }
                }

                else -> {
                    val lastPosition = textArea.caretPosition
                    textArea.actionMap[DefaultEditorKit.upAction].actionPerformed(e)
                    // An unchanged caret means it was already on the first line. For example, a
                    // caret at 5 on line one stays at 5, so it jumps to 0 and the next Up reaches
                    // history.
                    if (lastPosition == textArea.caretPosition) {
                        textArea.caretPosition = 0
                    }
                }
            }
        }
    }

    /**
     * Handles the DOWN action for the textArea.
     *
     * Prioritizes:
     * 1. Active popup navigation (prompt templates or remote agents)
     * 2. Caret navigation within the current input
     * 3. Input history traversal when appropriate
     */
    private val downAction = object : AbstractAction() {

        override fun actionPerformed(e: ActionEvent) {
            when {
                promptTemplatePopupController.isPopupEnabled() -> promptTemplatePopupController.highlightNext()
                remoteAgentPopupController.isPopupEnabled() -> remoteAgentPopupController.highlightNext()
                // The mirror of Up: history is walked forward only when the caret is at the end of
                // the text.
                textArea.caretPosition == textArea.text.length -> {
                    val inputHistory = chatSessionController.session.history
                    when (val newResult = inputHistory.newer(textArea.text)) {
                        is InputHistoryResult.Success -> {
                            textArea.text = newResult.input
                            // Ending at the end of the text lets the next Down continue forward
                            // through history.
                            textArea.caretPosition = textArea.text.length
                        }

                        is InputHistoryResult.EndOfHistory -> {
                            // Stepping past the newest entry empties the field instead of leaving
                            // the last history item in place.
                            textArea.text = ""
                        }

                        is InputHistoryResult.NotAPreviousInput -> {
                            textArea.actionMap[DefaultEditorKit.downAction].actionPerformed(e)
                        }
                    }
                }
                else -> {
                    val lastPosition = textArea.caretPosition
                    textArea.actionMap[DefaultEditorKit.downAction].actionPerformed(e)
                    if (lastPosition == textArea.caretPosition) {
                        // An unchanged caret means it was on the last line, so it moves to the end
                        // of the text; the next Down then reaches history.
                        textArea.caretPosition = textArea.text.length
                    }
                }
            }
        }
    }

    /**
     * Enter picks the highlighted popup item when a popup is open; only with no popup does it
     * submit the message.
     */
    private val enterAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            when {
                promptTemplatePopupController.isPopupEnabled() -> promptTemplatePopupController.select()
                remoteAgentPopupController.isPopupEnabled() -> remoteAgentPopupController.select()
                else -> submit()
            }
        }
    }

    /**
     * Without an open popup, Tab leaves the text area rather than inserting a tab character.
     */
    private val tabAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            when {
                promptTemplatePopupController.isPopupEnabled() -> promptTemplatePopupController.select()
                remoteAgentPopupController.isPopupEnabled() -> remoteAgentPopupController.select()
                else -> FocusManager.getCurrentManager().focusOwner.transferFocus()
            }
        }
    }

    /**
     * Unlike Tab, this ignores open popups and always moves focus backward.
     */
    private val shiftTabAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            FocusManager.getCurrentManager().focusOwner.transferFocusBackward()
        }
    }

    private val newlineAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // No new line while a popup is open
            if (promptTemplatePopupController.isPopupEnabled() || remoteAgentPopupController.isPopupEnabled()) return

            // The newline is inserted by rebuilding the whole text around the caret. For example,
            // "ab|c" with the caret at 2 becomes "ab\nc" with the caret at 3. The caret is
            // restored because setting the text moves it.
            val lastPosition = textArea.caretPosition
            textArea.text = textArea.text.substring(0, textArea.caretPosition) +
                    "\n" + textArea.text.substring(textArea.caretPosition)
            textArea.caretPosition = lastPosition + 1
        }
    }

    /**
     * Home, End, Page Up and Page Down all delegate to NavigationInputTextAreaActionVisitor, which
     * works on this text area directly.
     */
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
        // Restores the saved draft before the key bindings are installed.
        lastInput?.let { textArea.text = it }

        // These keys replace any existing entries of the same name in the text area's action map;
        // the inputMap entries below must use the same strings.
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
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "shiftTabAction")
        // Shift+Enter is bound to the newline action because plain Enter submits.
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "newlineAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "homeAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "endAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUpAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDownAction")
    }

    /**
     * Submits the user input from the text area.
     *
     * This function retrieves the text from the input field, clears it, updates the session input,
     * and triggers the onSubmit callback with the provided request.
     */
    fun submit() {
        // Submission needs non-blank text and an unlocked session; otherwise nothing happens and
        // the text stays in the field.
        if (
            textArea.text.isNotBlank() &&
            chatSessionController.isUnlocked(chatSessionController.session)
        ) {
            val request = textArea.text.trim()

            // Clearing the field and setting the saved input to null means a controller later
            // built for this session starts empty rather than restoring the sent text.
            textArea.text = ""
            updateInput(null)

            // The ignored skills are read at submit time, so the callback gets the list as it is
            // at that moment.
            onSubmit(request, ignoredSkillsProvider())
        }
    }

    /**
     * Stop any active responses in the current session.
     *
     * This function stops any active responses from running in the session it is tied to.
     */
    fun stop() {
        chatSessionController.stopActiveResponses(false)
    }

    /**
     * Updates the session input.
     *
     * This function saves the provided input to the session input if it is different from
     * the last saved input.
     *
     * @param input The input which should be updated
     */
    fun updateInput(input: String?) {
        // Only changed values reach the session controller; calling updateInput("hi") twice
        // forwards it once, and a null after null is skipped.
        if (input != lastInput) {
            lastInput = input
            chatSessionController.updateInput(input)
        }
    }
}

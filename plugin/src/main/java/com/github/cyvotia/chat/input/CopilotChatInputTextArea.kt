/*
 * Provides a chat input area that submits trimmed text, steps through the session's input history
 * with the arrow keys, and shows a prompt-template popup while the input is a single "/word". In
 * the callback given to onCopilotReady, initPrompts is launched once on a coroutine; it installs a
 * document listener that builds the popup and a key listener that hands keys first to the agent
 * popup, then to the template popup, and otherwise to history and submit handling. A coroutine
 * samples the text every second while the area is showing and pushes changes to the session
 * controller. addNotify and removeNotify start and cancel that coroutine.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateList
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.JBTextArea
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.agent.RemoteAgentPopupController
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CopilotChatInputTextArea(
    private val chatSessionController: ChatSessionController,
    private val placeholder: String = CopilotBundle.get("copilot.chat.placeholder"),
    val log: Logger = GitHubLogger(CopilotChatInputTextArea::class.java),
    val onSubmit: (String) -> Unit = {},
) : JBTextArea() {
    // Set at the start of initPrompts, before any work, so a second call returns at once and the
    // listeners are added only once.
    private var initialized = false
    var popup: JBPopup? = null
    internal var previousResults: MutableList<ConversationPromptTemplate> = mutableListOf()
    // Starts as the session's saved input; init copies it into the text so a stored draft
    // reappears.
    private var lastInput: String? = chatSessionController.getSessionInput()
    /** "@" at the start of the input lists the remote agents; choosing one puts its "@slug " in front. */
    private val agentPopupController = RemoteAgentPopupController(this, RemoteAgentService()) {}
    // Written by the ready callback and read in addNotify, which decides whether to restart the
    // monitor after the component is added again.
    @Volatile
    private var copilotReady = false
    @Volatile
    private var inputMonitorJob: Job? = null

    init {
        lastInput?.let { text = it }
        isOpaque = false
        isFocusable = true
        lineWrap = true
        wrapStyleWord = true
        font = Font.medium
        border = Style.Borders.ChatInputTextAreaInternalBorder

        // The monitor is restarted here only if the area is already displayable, and any earlier
        // job is cancelled so two loops never run together; otherwise addNotify starts it later.
        onCopilotReady { _ ->
            copilotReady = true
            if (isDisplayable) {
                inputMonitorJob?.cancel()
                inputMonitorJob = startInputMonitor()
            }
            if (!initialized) {
                GlobalScope.launch { initPrompts() }
            }
        }
    }

    internal fun initPrompts() {
        if (initialized) return
        initialized = true

        // Templates are fetched once; the id snapshot decides whether the typed word already names
        // a complete template.
        val conversationPromptTemplates = chatSessionController.promptTemplateService.getPromptTemplates()
        val conversationPromptTemplatesId = conversationPromptTemplates.map { it.id }
        var list = newList(conversationPromptTemplates.toComponent())

        // Text explicitly entered as a prompt template
        document.whenTextChanged {
            // Splitting keeps a trailing empty part, so "/fix" gives 1 word but "/fix " gives 2,
            // and the popup closes once a template has been chosen.
            val isSingleWord = text.split("\\s+".toRegex()).size == 1
            if (text.isNotEmpty() && text.first() == '/' && isSingleWord) {
                val text = this.text.substring(1)
                // An exact id match skips the popup; typing "/fix" when "fix" is an id falls
                // through to the reset below.
                if (!conversationPromptTemplatesId.contains(text)) {
                    runOnEdt {
                        // The text is read again inside the EDT block because it may have changed
                        // since the listener fired.
                        val results = chatSessionController.promptTemplateService.getPromptTemplates(this.text.substring(1))
                        // Identical results leave the open popup and its selection untouched.
                        if (results != previousResults) {
                            list = newList(results.toComponent())

                            // The old popup is cancelled first, so at most one template popup is
                            // shown.
                            if (popup?.isVisible == true) popup!!.cancel()

                            if (results.isNotEmpty()) {
                                // Not requesting focus keeps keyboard input in the text area, so
                                // the key listener still receives arrows, Enter and Tab; the
                                // minimum width matches the text area.
                                popup = JBPopupFactory.getInstance()
                                    .createComponentPopupBuilder(list, null)
                                    .setRequestFocus(false)
                                    .setMinSize(Dimension(this.width, 0))
                                    .createPopup()
                                popup?.showAbove(this)
                                list.selectedIndex = 0
                            }

                            previousResults = if (results.isEmpty()) mutableListOf() else results as MutableList<ConversationPromptTemplate>
                        }
                    }
                    return@whenTextChanged
                }
            }

            // Clearing previousResults makes the next "/word" rebuild the popup even when it
            // returns the same results.
            previousResults = mutableListOf()
            popup?.cancel()
        }

        // Keyboard actions, UP/DOWN arrow keys to select or scan through last inputs
        this.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent?) {
                // While the agent popup is enabled it takes Enter, Tab and the arrows, and the
                // early return skips history, submit and template handling; other keys still type
                // normally.
                if (agentPopupController.isPopupEnabled) {
                    when (e?.keyCode) {
                        KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> { e.consume(); agentPopupController.select(null) }
                        KeyEvent.VK_UP -> { e.consume(); agentPopupController.highlightPrevious() }
                        KeyEvent.VK_DOWN -> { e.consume(); agentPopupController.highlightNext() }
                    }
                    return
                }
                // if the popup is not active
                if (!isPopupEnabled()) {
                    // if the user pressed the UP arrow
                    if (e?.keyCode == KeyEvent.VK_UP || e?.keyCode == KeyEvent.VK_KP_UP) {
                        // Only a Success result replaces the text, with the caret moved to the
                        // end; other results leave the input unchanged.
                        when (val result = chatSessionController.session.history.older(text)) {
                            is InputHistoryResult.Success -> {
                                text = result.input
                                caretPosition = text.length
                            }

                            else -> {}
                        }
                    }

                    // if user pressed the DOWN arrow
                    if (e?.keyCode == KeyEvent.VK_DOWN || e?.keyCode == KeyEvent.VK_KP_DOWN) {
                        when (val result = chatSessionController.session.history.newer(text)) {
                            is InputHistoryResult.Success -> {
                                text = result.input
                                caretPosition = text.length
                            }

                            is InputHistoryResult.EndOfHistory -> text = ""
                            else -> {}
                        }
                    }

                    // if the user pressed the ENTER key
                    if (e?.keyCode == KeyEvent.VK_ENTER) {
                        // Enter is consumed so the text area never inserts its own newline. With
                        // Shift held, the newline goes in at the caret: "ab" with the caret at 1
                        // becomes "a\nb" with the caret at 2.
                        e.consume()

                        // If shift key also down, add the new line instead of submitting input
                        if (e.isShiftDown) {
                            val position = caretPosition
                            text = text.substring(
                                0,
                                caretPosition
                            ) + "\n" + text.substring(caretPosition)
                            caretPosition = position + 1
                        } else {
                            submit()
                        }
                    }
                } else {
                    // if the popup is active
                    if (e?.keyCode == KeyEvent.VK_ENTER || e?.keyCode == KeyEvent.VK_TAB) {
                        e.consume()
                        // With no selection, Enter or Tab only closes the popup and leaves the
                        // typed text as it is.
                        if (list.selectedValue != null) {
                            // build command prompt text
                            text = "/${(list.selectedValue as PromptTemplateListItemComponent).conversationPromptTemplate.id} "
                        }

                        // close the popup
                        popup?.cancel()
                    }

                    // if the user pressed the DOWN arrow
                    if (e?.keyCode == KeyEvent.VK_DOWN) {
                        // Selection wraps: with 3 items, DOWN at index 2 goes to 0, and UP at
                        // index 0 goes to 2.
                        if (list.selectedIndex < list.itemsCount - 1)
                            list.selectedIndex += 1
                        else
                            list.selectedIndex = 0
                    }

                    // if the user pressed the UP arrow
                    if (e?.keyCode == KeyEvent.VK_UP) {
                        if (list.selectedIndex > 0)
                            list.selectedIndex -= 1
                        else
                            list.selectedIndex = list.itemsCount - 1
                    }
                }
            }
        })
    }

    // Popup is active and visible
    private fun isPopupEnabled(): Boolean {
        // A popup counts as active only while it is visible and not yet disposed; a cancelled
        // popup falls back to history handling.
        return if (popup?.isVisible == true && popup?.isDisposed == false) {
            true
        } else {
            false
        }
    }

    // Prompt template popup list
    internal fun newList(data: List<PromptTemplateListItemComponent>): PromptTemplateList {
        // Called when a list item is chosen directly and builds the same "/id " text as the Enter
        // path; the trailing space makes it two words, so the text listener also closes the popup.
        return PromptTemplateList(data) {
            // build command prompt text
            text = "/${it.conversationPromptTemplate.id} "
            popup?.cancel()
        }
    }

    // Update the immediate input in state if changed.
    private fun updateInput(input: String?) {
        // Only changed values are sent; submit passes null to clear the stored draft.
        if (input != lastInput) {
            lastInput = input
            chatSessionController.updateInput(input)
        }
    }

    // Loops until cancelled, and delay is the point where cancellation takes effect. While hidden
    // it skips sampling but keeps looping.
    private fun startInputMonitor(intervalMillis: Long = 1000): Job = GlobalScope.launch {
        while (true) {
            if (this@CopilotChatInputTextArea.isShowing) {
                updateInput(text)
            }
            delay(intervalMillis) // adjust the delay as needed
        }
    }

    override fun addNotify() {
        super.addNotify()
        // Restarts the monitor when the area is added again, but only after Copilot is ready and
        // only if no job is active.
        if (copilotReady && inputMonitorJob?.isActive != true) {
            inputMonitorJob = startInputMonitor()
        }
    }

    override fun removeNotify() {
        // The monitor is cancelled before the component leaves the hierarchy so it stops sampling.
        inputMonitorJob?.cancel()
        inputMonitorJob = null
        super.removeNotify()
    }

    fun submit() {
        // Blank input or a locked session makes Enter do nothing and keeps the text.
        if (text.isNotBlank() && chatSessionController.chatSessionManager.isUnlocked(chatSessionController.session)) {
            val input = text.trim()
            text = ""

            // Clears the stored draft at once instead of waiting for the monitor; since lastInput
            // is now null, the next tick sees "" as a change and sends it.
            updateInput(null)
            onSubmit(input)
        }
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)

        // Manually draw the placeholder if the text area is empty and placeholder is set
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val g2d = g as Graphics2D
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2d.color = disabledTextColor
            g2d.drawString(placeholder, insets.left, g.fontMetrics.maxAscent + insets.top)
        }
    }
}

/*
 * Chat input text area that draws a placeholder while empty and sends its text to a
 * ChatInputController once per second from a background coroutine. The callback given to
 * onCopilotReady restarts that polling job and, the first time, launches initPrompts, which passes
 * every document change to the prompt-template popup. addNotify and removeNotify restart and
 * cancel the job as the component is attached and detached, and inputMonitorJob holds whichever
 * loop is current.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.components.JBTextArea

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CopilotChatInputTextArea(
    private val chatSessionController: ChatSessionController,
    private val placeholder: String = CopilotBundle.get("copilot.chat.placeholder"),
    val log: Logger = GitHubLogger(CopilotChatInputTextArea::class.java),
    private val onSubmit: (String?) -> Unit = {},
) : JBTextArea() {
    // Checked before launching initPrompts and again inside it, so later ready callbacks skip the
    // listener setup.
    private var initialized = false
    private var inputMonitorJob: Job? = null
    private val promptTemplatePopupController: PromptTemplatePopupController = PromptTemplatePopupController(
        parentComponent = this,
        onPromptSelected = { updatedText ->
            setText("/${updatedText.id} ")

        },
        registerActions = true
    )
    val chatInputController: ChatInputController = ChatInputController(
        input = this,
        controller = chatSessionController,
        promptTemplatePopupController = promptTemplatePopupController,
        onSubmit = onSubmit
    )

    init {
        isOpaque = false
        isFocusable = true
        lineWrap = true
        wrapStyleWord = true
        font = Font.medium
        border = Style.Borders.chatInputTextAreaInternalBorder
        onCopilotReady {
            // Cancelling first keeps an earlier loop from running beside the new one when the
            // ready callback fires again.
            inputMonitorJob?.cancel()
            inputMonitorJob = startInputMonitor()
            if (!initialized) {
                GlobalScope.launch {
                    initPrompts()
                }
            }
        }
    }

    private fun initPrompts() {
        if (initialized) {
            return
        }
        initialized = true

        document.whenTextChanged {
            promptTemplatePopupController.updateState(text)
        }
        ChatInputController(
            input = this,
            controller = chatSessionController,
            promptTemplatePopupController = promptTemplatePopupController,
            onSubmit = onSubmit
        )
    }

    // Periodically pushes the current text to the input controller.
    private fun startInputMonitor(delayTime: Long = 1000): Job = GlobalScope.launch {
        while (true) {
            // The delay comes first, so the first push happens one second after start; the loop
            // ends only when the job is cancelled.
            delay(delayTime)
            chatInputController.updateInput(text = text)
        }
    }

    override fun addNotify() {
        super.addNotify()
        // Only a cancelled job is restarted; if the ready callback has not run yet, the job is
        // still null and nothing starts.
        if (inputMonitorJob?.isCancelled == true) {
            inputMonitorJob = startInputMonitor()
        }
    }

    override fun removeNotify() {
        inputMonitorJob?.cancel()
        super.removeNotify()
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // The hint is drawn only when the placeholder is non-empty and no text has been typed.
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.font = Font.medium
            g2.color = this.disabledTextColor
            // x at the left inset lines up with typed text, and the baseline at maxAscent plus the
            // top inset keeps tall glyphs inside the border.
            g2.drawString(placeholder, insets.left, g.fontMetrics.maxAscent + insets.top)
        }
    }
}

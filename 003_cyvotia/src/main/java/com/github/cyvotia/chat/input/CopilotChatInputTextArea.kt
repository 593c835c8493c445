/*
 * A chat input text area that draws a grey placeholder while empty, keeps a fixed minimum width
 * and wires two popup controllers whose selection callbacks overwrite the typed text. A readiness
 * callback starts a coroutine that polls the input and queues popup setup on the UI thread. The
 * initialized flag makes that setup run once. The monitor job follows the component's lifecycle:
 * removeNotify cancels it and addNotify starts a new one.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.agent.RemoteAgentPopupController
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.components.JBTextArea

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CopilotChatInputTextArea(
    private val chatSessionController: ChatSessionController,
    remoteAgentService: RemoteAgentService,
    private val placeholder: String = CopilotBundle.get("copilot.chat.placeholder"),
    val log: Logger = GitHubLogger(CopilotChatInputTextArea::class.java),
    val ignoredSkillsProvider: () -> List<String> = { emptyList() },
    private val onSubmit: (content: String, ignoredSkills: List<String>) -> Unit = { _, _ -> },
) : JBTextArea() {

    private var initialized: Boolean = false
    private var inputMonitorJob: Job? = null
    private val minimumWidth = 20
    // Choosing a template replaces the whole text with a slash command, e.g. id "fix" gives "/fix
    // " with a trailing space ready for arguments.
    private val promptTemplatePopupController = PromptTemplatePopupController(this) {
        text = "/${it.id} "
    }
    // Choosing a remote agent replaces the whole text with that agent's inputText.
    private val remoteAgentPopupController = RemoteAgentPopupController(this, remoteAgentService) {
        text = it.inputText
    }
    // This controller is built during construction, so it exists before any readiness callback. It
    // gets the same popup controllers, skills provider and submit callback that initPopups later
    // passes to a second instance.
    val chatInputController = ChatInputController(
        textArea = this,
        chatSessionController = chatSessionController,
        promptTemplatePopupController = promptTemplatePopupController,
        remoteAgentPopupController = remoteAgentPopupController,
        ignoredSkillsProvider = ignoredSkillsProvider,
        onSubmit = onSubmit
    )

    init {
        isOpaque = true
        isFocusable = true
        lineWrap = true
        wrapStyleWord = true
        font = Font.medium

        border = Style.Borders.chatInputTextAreaInternalBorder
        background = Style.Colors.InputArea.background
        accessibleContext.accessibleDescription = placeholder

        // The monitor starts on a readiness callback unless one is already running; popup setup
        // runs on the UI thread and is guarded here and again inside initPopups.
        onCopilotReady {
            if (inputMonitorJob?.isActive != true) inputMonitorJob = startInputMonitor()
            if(!initialized) {
                ApplicationManager.getApplication().invokeLater {
                    initPopups()
                }
            }
        }
    }

    override fun addNotify() {
        super.addNotify()
        // This restarts only a job left cancelled, normally by removeNotify. A null job means
        // readiness has not fired yet, so starting the monitor is left to the onCopilotReady
        // block.
        if (inputMonitorJob?.isCancelled == true) inputMonitorJob = startInputMonitor()
    }

    override fun removeNotify() {
        // Cancelling on detach stops the GlobalScope coroutine from polling a text area that is no
        // longer in a visible hierarchy.
        inputMonitorJob?.cancel()
        super.removeNotify()
    }

    private fun initPopups() {
        // The flag is set before the listener is registered, so a second queued invokeLater
        // returns here and cannot add a duplicate text listener.
        if(initialized) return
        initialized = true
        this.document.whenTextChanged {
            // Each edit passes the full current text, so the template popup can decide from the
            // whole input whether to show.
            promptTemplatePopupController.updateState(text)
        }
        ChatInputController(
            textArea = this,
            chatSessionController = chatSessionController,
            promptTemplatePopupController = promptTemplatePopupController,
            remoteAgentPopupController = remoteAgentPopupController,
            ignoredSkillsProvider = ignoredSkillsProvider,
            onSubmit = onSubmit
        )
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // The placeholder is drawn after super paints the background, and only when there is no
        // text.
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            (graphics as Graphics2D).let {
                it.let { g ->
                    g.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                    )
                    g.font = Font.medium
                    g.color = Style.Colors.DISABLED_TEXT
                    // The baseline is the top inset plus the max ascent of the font set just
                    // above, so the first line of the placeholder sits inside the border.
                    g.drawString(placeholder, insets.left, graphics.fontMetrics.maxAscent + insets.top)
                }
            }
        }
    }

    override fun getMinimumSize(): Dimension {
        return super.getMinimumSize()?.let {
            // Only the height follows the superclass value, which lets layouts shrink the width
            // down to 20 pixels; if super returns null, the current height is used.
            Dimension(minimumWidth, it.height)
        } ?: Dimension(minimumWidth, height)
    }


    // The job is the only handle to this GlobalScope coroutine, so it must be kept in
    // inputMonitorJob for removeNotify to cancel it.
    private fun startInputMonitor(intervalMs: Long = 1000): Job = GlobalScope.launch {
        monitorInput(
            intervalMs = intervalMs,
            textArea = this@CopilotChatInputTextArea
        )
    }
}

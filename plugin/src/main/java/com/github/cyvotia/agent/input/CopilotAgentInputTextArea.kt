package com.github.cyvotia.agent.input

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.context.ContextPopupController
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.TextPasteUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.github.cyvotia.ui.Font
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JTextPane

class CopilotAgentInputTextArea(
    initialInput: String? = null,
    private val inputHistory: InputHistory,
    private val messageBus: CopilotMessageBus,
    private val placeholder: String = "Add context (#), commands (/)",
    private val onSubmit: () -> Unit = {},
    private val onSubmitWithDataContext: (DataContext) -> Unit = {},
    onStop: () -> Unit = {},
    private val clearContextCallback: (() -> Unit)? = null,
    private val addOpenFilesCallback: (() -> Unit)? = null,
    private val addImageFileToContextPanel: (VirtualFile) -> Unit = {},
    private val getCurrentContextFileUris: (() -> Set<String>)? = null,
    private val addFileToContextPanel: ((VirtualFile) -> Unit)? = null,
    private val removeFileFromContextPanelByFileName: ((String) -> Unit)? = null,
    private val project: Project? = null
) : JTextPane() {
    private var canSubmit = true
    private val minimumWidth = 20
    private val log: Logger = GitHubLogger(CopilotAgentInputTextArea::class.java)

    private val tokenManager = CopilotAgentInputTokenManager(this) { filename ->
        removeFileFromContextPanelByFileName?.invoke(filename)
    }

    // Only "clear" (and "clearFileContext"), and "add_open_files" are handled here, and each does nothing
    // if its callback is null. Any other id is only logged.
    private val promptTemplatePopupController =
        PromptTemplatePopupController(
            this,
            listOf(PromptTemplateScope.ChatPanel),
            project,
            { templateId ->
                when (templateId) {
                    "clear", "clearFileContext" -> clearContextCallback?.invoke()
                    "add_open_files" -> addOpenFilesCallback?.invoke()
                    else -> log.warn("Unknown client-side template: $templateId")
                }
            },
            onContextFileAdded = { file -> addFileToContextPanel?.invoke(file) },
        )

    // The context popup exists only when project, getCurrentContextFileUris and addFileToContextPanel
    // are all given. Otherwise it gets no updates, no key bindings and nothing to dispose.
    private val contextPopupController: ContextPopupController? =
        if (project != null && getCurrentContextFileUris != null && addFileToContextPanel != null) {
            ContextPopupController(
                project,
                this,
                { file -> addFileToContextPanel.invoke(file) },
                { action ->
                    if (action is AddAllOpenFiles) {
                        // Adding all open files sends each file through the same callback as a
                        // single selection. Other actions are ignored.
                        action.handleSelection { file -> addFileToContextPanel.invoke(file) }
                    }
                },
                getCurrentContextFileUris,
            )
        } else {
            null
        }

    init {
        isOpaque = true
        isFocusable = true

        // Set default font and font size
        font = Font.medium

        // Set input padding
        border = Style.Borders.ChatInputTextAreaInternalBorder

        // Set color scheme
        background = Style.Colors.InputArea.Background
        // The placeholder is painted rather than set as text, so it is exposed to assistive tools
        // here.
        getAccessibleContext().accessibleDescription = placeholder

        // Initialize with input
        initialInput?.let { text = it }

        // Install text manipulation key bindings
        installKeyboardActions()

        // Set up text change listener
        document.whenTextChanged {
            eventHandler()
        }

        // Set up image paste key listener
        addKeyListener(ImagePasteUtil.createImagePasteKeyListener(UiKindType.AGENT, addImageFileToContextPanel))

        // Set up text paste key listener
        addKeyListener(TextPasteUtil.createTextPasteKeyListener(this))

        // Set up L&F change listener to reinstall keyboard actions
        addPropertyChangeListener("UI") {
            // A look-and-feel change can replace the key bindings, so they are checked and
            // restored here.
            installKeyboardActions()
        }
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)

        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val g2 = graphics as Graphics2D
            g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )
            g2.font = Font.medium
            g2.color = Style.Colors.DISABLED_TEXT
            // The baseline is the max ascent plus the top inset, so the placeholder sits inside
            // the padding where typed text would start. The metrics come from Font.medium, which
            // was just set on the same graphics object.
            g2.drawString(placeholder, insets.left, graphics.fontMetrics.maxAscent + insets.top)
            return
        }
    }

    override fun getMinimumSize(): Dimension {
        val minSize = super.getMinimumSize()
        // Only the width is overridden, to 20, so layouts can shrink the field. The height follows
        // super, or the current height if super gives null.
        return minSize?.let { Dimension(minimumWidth, it.height) } ?: Dimension(minimumWidth, height)
    }

    /** Takes every `#file:` reference to [filename] out of the text (its chip was removed). */
    fun removeFileReference(filename: String) {
        val name = Regex.escape(filename)
        text = text.replace(Regex("#file:(\\{$name\\}|$name)(?=\\s|$)\\s?"), "")
    }

    /**
     * Allow to submit user input
     */
    fun allowSubmit() {
        canSubmit = true
    }

    /**
     * Prevent to submit user input
     */
    fun preventSubmit() {
        canSubmit = false
    }

    /**
     * Submit the user input.
     * This will call the onSubmit callbacks.
     */
    fun submit() {
        val dataContext = DataManager.getInstance().getDataContext(this)
        submit(dataContext)
    }

    /**
     * Submit the user input with a provided data context.
     * This will call the onSubmit callbacks.
     */
    fun submit(dataContext: DataContext) {
        // If user is not allowed to submit, discard submit request
        if (!canSubmit) {
            // A blocked submit is dropped, not queued, and the onSubmit callbacks do not run.
            return
        }

        // Whitespace-only input returns without clearing the field, so the spaces stay and
        // the onSubmit callbacks are not called.
        if (text.isNotEmpty()) {
            val inputText = text.trim()

            // Consume input text
            if (inputText.isEmpty()) {
                return
            }
            // The field is cleared before publishing, so listeners get the trimmed text while the
            // field is already empty. Clearing also fires the change handler, which resets both
            // popups.
            text = ""

            messageBus.syncPublisher(InputSendStopListener.TOPIC).onSend(inputText, dataContext)

            onSubmit()
            onSubmitWithDataContext(dataContext)
        }
    }

    /**
     * Handle input text change event
     */
    private fun eventHandler() {
        promptTemplatePopupController.updateState(text)
        contextPopupController?.updateState()
        // Every edit updates both popups and schedules a token refresh.
        tokenManager.scheduleRefresh()
    }

    /**
     * Dispose all resources
     */
    fun dispose() {
        promptTemplatePopupController.dispose()
        contextPopupController?.dispose()
    }

    private fun installKeyboardActions() {
        // The UP action marks the bindings as installed. If it survives a look-and-feel change,
        // nothing is added again, so the handlers are never registered twice.
        if (actionMap["upAction"] == null) {
            // Install input history key bindings
            HistoricalInputTextAreaActionVisitor(inputHistory, promptTemplatePopupController).addActions(this)
            // Install submit key bindings
            SubmitInputTextAreaActionVisitor({ submit() }, promptTemplatePopupController).addActions(this)
            // Install focus key bindings
            FocusInputTextAreaActionVisitor.addActions(this, promptTemplatePopupController)
            // Install newline key bindings
            NewlineInputTextAreaActionVisitor.addActions(this)
            contextPopupController?.let { ContextInputTextAreaActionVisitor(it).addActions(this) }
        }
    }
}

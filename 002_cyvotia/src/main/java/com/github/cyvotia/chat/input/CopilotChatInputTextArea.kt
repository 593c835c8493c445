package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.UiKindType
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import com.github.cyvotia.chat.input.agent.RemoteAgentPopupController
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.context.ContextPopupController
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.style.Style
import com.github.cyvotia.style.Style.Colors
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.github.cyvotia.ui.Font
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextArea
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.SwingUtilities
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * CopilotChatInputTextArea is a custom text area designed for chat input functionality.
 *
 *  @property chatSessionController Controller for managing chat sessions.
 *  @property remoteAgentService Service for remote agent communication.
 *  @property placeholder Placeholder text displayed when the text area is empty.
 *  @property log Logger for logging messages.
 *  @property ignoredSkillsProvider ignore any skill if it contains one of the keyword
 *  @property onSubmit Callback invoked when the text area content is submitted. Takes text and list of file paths.
 *  @property onImagePasted Callback invoked when an image is pasted from clipboard.
 */
class CopilotChatInputTextArea(
    private val chatSessionController: ChatSessionController,
    remoteAgentService: RemoteAgentService,
    private val placeholder: String = CopilotBundle.get("copilot.chat.placeholder"),
    val log: Logger = GitHubLogger(CopilotChatInputTextArea::class.java),
    val ignoredSkillsProvider: () -> List<String> = { emptyList() },
    private val onSubmit: (text: String, filePaths: List<String>) -> Unit = { _, _ -> },
    private val clearReferencesCallback: (() -> Unit)? = null,
    private val addOpenFilesCallback: (() -> Unit)? = null,
    private val onImagePasted: (VirtualFile) -> Unit = {},
    private val getCurrentContextFiles: (() -> Set<String>)? = null,
    private val onContextFileSelected: ((VirtualFile) -> Unit)? = null,
    private val project: Project? = null,
) : JBTextArea() {

    // Flag to track initialization state
    private var initialized = false
    private var inputMonitorJob: Job? = null
    private val minimumWidth = 20

    // Only the template ids "clear" and "add_open_files" are handled here; if the matching
    // callback is null the template does nothing, and any other id is only logged.
    private val promptTemplatePopupController: PromptTemplatePopupController =
        PromptTemplatePopupController(this, listOf(PromptTemplateScope.ChatPanel), { templateId ->
            when (templateId) {
                "clear" -> clearReferencesCallback?.invoke()
                "add_open_files" -> addOpenFilesCallback?.invoke()
                else -> log.warn("Unknown client-side template: $templateId")
            }
        })
    // Picking a remote agent replaces the whole input text with the item's text; it does not
    // insert at the caret.
    private val remoteAgentPopupController: PopupController<RemoteAgentListItem> =
        RemoteAgentPopupController(this, remoteAgentService, onSelected = { item ->
            text = item.inputText
        })

    // Property initializers run in declaration order, so both popup controllers must be declared
    // above this line because they are passed in here.
    val chatInputController = ChatInputController(
        this,
        chatSessionController,
        promptTemplatePopupController,
        remoteAgentPopupController,
        ignoredSkillsProvider,
        onSubmit
    )
    // Built only when the project and both context callbacks are present; otherwise it stays null
    // and text changes skip it. Inside the lambdas the callback is smart-cast to non-null because
    // the condition checked it.
    private val contextPopupController: ContextPopupController? =
        if (project != null && getCurrentContextFiles != null && onContextFileSelected != null) {
            ContextPopupController(
                project,
                this,
                onContextFileSelected = { file ->
                    onContextFileSelected.invoke(file)
                },
                onContextActionSelected = { action ->
                    // Handle context actions (like AddAllOpenFiles)
                    if (action is AddAllOpenFiles) {
                        // AddAllOpenFiles sends each of its files through the same callback used
                        // for a single picked file.
                        action.handleSelection { file ->
                            onContextFileSelected.invoke(file)
                        }
                    }
                },
                getCurrentContextFiles
            )
        } else null

    private fun initPopups() {
        // The guard keeps a second call from adding another text listener, which would update
        // every popup twice per edit.
        if (initialized) return

        initialized = true
        // Observe text changes to update prompt template popup state
        this.document.whenTextChanged {
            // Both popups receive the full current text on every document change.
            promptTemplatePopupController.updateState(text)
            contextPopupController?.updateState(text)
        }
    }

    // Create an inputMonitor to periodically check the text area status
    private fun startInputMonitor(delayMillis: Long = 1000): Job {
        return GlobalScope.launch {
            inputMonitor(delayMillis, this@CopilotChatInputTextArea)
        }
    }

    init {
        isOpaque = true
        isFocusable = true
        lineWrap = true
        wrapStyleWord = true
        font = Font.medium
        border = Style.Borders.chatInputTextAreaInternalBorder
        background = Colors.InputArea.background
        // The placeholder is only painted, not held as text, so it is also set as the accessible
        // description for screen readers.
        accessibleContext.accessibleDescription = placeholder

        // Start monitoring and initialize popups once Copilot is ready
        val ignoreOnCopilotReady = onCopilotReady { _ ->
            if (inputMonitorJob?.isActive != true) inputMonitorJob = startInputMonitor()
            // Popups are set up only the first time Copilot becomes ready; the input monitor runs
            // once at a time and stops while the area is not displayed.
            if (!initialized)
                SwingUtilities.invokeLater {
                    initPopups()
                }
        }

        // Cleanup is tied to the project: it stops the ready subscription and disposes the
        // template popup.
        CopilotPluginService.register(chatSessionController.chatSessionManager.project) {
            ignoreOnCopilotReady.unsubscribe()
            promptTemplatePopupController.dispose()
        }

        // Add image paste support
        addKeyListener(ImagePasteUtil.createImagePasteKeyListener(UiKindType.CHAT, onImagePasted))
    }

    override fun addNotify() {
        super.addNotify()
        if (inputMonitorJob?.isCancelled == true) inputMonitorJob = startInputMonitor()
    }

    override fun removeNotify() {
        inputMonitorJob?.cancel()
        super.removeNotify()
    }


    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // The placeholder is drawn only while the area is empty, and never when it is an empty
        // string.
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val g2d = graphics as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.font = Font.medium
            g2d.color = Colors.DISABLED_TEXT
            // The y value is a baseline, so adding maxAscent to the top inset puts the top of the
            // glyphs at the inner top edge. graphics and g2d are the same object, so these metrics
            // use Font.medium.
            g2d.drawString(placeholder, insets.left, graphics.fontMetrics.maxAscent + insets.top)
        }
    }

    override fun getMinimumSize(): Dimension {
        val superMinSize = super.getMinimumSize()
        // The width is pinned at 20 px so narrow panels can shrink the area, while the height
        // still comes from super. If super returns null, the current height is used.
        return if (superMinSize != null) {
            Dimension(minimumWidth, superMinSize.height)
        } else {
            Dimension(minimumWidth, height)
        }
    }
}

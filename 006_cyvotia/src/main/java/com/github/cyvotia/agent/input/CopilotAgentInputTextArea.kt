/*
 * A Swing text pane for typing chat agent prompts. It draws a placeholder while empty, caps its
 * preferred viewport height at twelve lines, and publishes trimmed input to listeners on a message
 * bus topic. History navigation first saves the current text and context items into inputHistory,
 * then steps older or newer. applyInput then rebuilds the context service's items and the text,
 * and discards undo history. Document edits notify the popup coordinator, except insertions whose
 * event class name marks them as undo/redo. Keyboard actions are added through visitor objects,
 * only while the UP action is absent from the action map.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.input.completion.InputPopupCoordinator
import com.github.cyvotia.agent.input.textAreaActions.ActionType
import com.github.cyvotia.agent.input.textAreaActions.ContextInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.FocusInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.HistoricalInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.NavigationInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.NewlineInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.PromptTemplateTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.RemoteAgentTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.SubmitInputTextAreaActionVisitor
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.Input
import com.github.cyvotia.agent.session.InputHistory
import com.github.cyvotia.platform.utils.PasteUtil
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Dimension
import javax.swing.JTextPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class CopilotAgentInputTextArea(
    initialInput: String? = null,
    private val inputHistory: InputHistory<List<ContextItem>>,
    private val messageBus: CopilotMessageBus,
    private val placeholder: String = "Add context (#), extensions (@), commands (/)",
    private val project: Project
) :
    JTextPane() {

    /**
     * Gates submit(); it starts true and is toggled only by allowSubmit and preventSubmit.
     */
    private var canSubmit = true
    /**
     * Width reported by getMinimumSize whatever the content, so the pane can shrink horizontally
     * down to 20 pixels.
     */
    private val minimumWidth = 20

    private val contextService: CopilotAgentInputContextService = project.service()

    /**
     * Assigned at once so the document exists before popupCoordinator and tokenManager are built
     * from this pane.
     */
    private val styledDocument = CopilotStyledDocument(this).also { document = it }
    private val popupCoordinator = InputPopupCoordinator(this, project)
    private val tokenManager = CopilotAgentInputTokenManager(this, popupCoordinator)

    init {
        this.editorKit = WrapStyledEditorKit()
        // Setting the editor kit installs that kit's default document, so the styled document must
        // be assigned again afterward.
        this.document = styledDocument
        this.isOpaque = true
        this.isFocusable = true
        this.font = Font.medium
        this.border = Style.Borders.chatInputTextAreaInternalBorder
        this.background = Style.Colors.InputArea.background
        this.accessibleContext.accessibleDescription = placeholder

        UIUtil.enableEagerSoftWrapping(this)

        // Set before the document listener is added, so the initial text does not notify the popup
        // coordinator.
        if (initialInput != null) {
            this.text = initialInput
        }

        // Install keyboard actions first
        installKeyboardActions()

        // Listen for document changes to trigger completion popup
        styledDocument.addDocumentListener(object : DocumentListener {
            // Insertions notify the coordinator unless they come from undo/redo.
            override fun insertUpdate(e: DocumentEvent) {
                // Skip popup update when text is changed via undo/redo
                if (!isUndoRedoChange(e)) {
                    popupCoordinator.onTextChanged()
                }
            }

            // Removals always notify, including undo/redo ones, since only insertions are
            // filtered.
            override fun removeUpdate(e: DocumentEvent) {
                popupCoordinator.onTextChanged()
            }

            override fun changedUpdate(e: DocumentEvent) {
                // Attributes change, doesn't affect completion
            }
        })

        // Install paste handler using shared PasteUtil
        PasteUtil.registerPasteHandler(this, UiKindType.AGENT,
            onImageInserted = { imageFile ->
                contextService.addUiItem(ContextItem.from(imageFile))
            })

        // Re-install keyboard actions when UI changes
        addPropertyChangeListener("UI") {
            // Goes through the same guard, so actions are added again only if the new UI left the
            // UP action unset.
            installKeyboardActions()
        }
    }

    /**
     * Check if the document event is caused by undo/redo operation.
     * This prevents showing the completion popup when undoing/redoing text changes.
     */
    private fun isUndoRedoChange(e: DocumentEvent): Boolean {
        // Check if it's an UndoRedoDocumentEvent
        val eventClassName = e.javaClass.name
        // Matches by substring of the runtime class name, so any event class whose name contains
        // this text is treated as undo/redo.
        return eventClassName.contains("UndoRedoDocumentEvent")
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)

        // Baseline is maxAscent plus the top inset, so the hint sits where the first line of text
        // would start, at the left inset.
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val graphics2D = graphics as Graphics2D
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            graphics2D.font = Font.medium
            graphics2D.color = Style.Colors.DISABLED_TEXT
            graphics2D.drawString(placeholder, insets.left, graphics.fontMetrics.maxAscent + insets.top)
        }
    }

    @SuppressWarnings("MagicNumber")
    override fun getMinimumSize(): Dimension {
        // Keeps the superclass minimum height but forces the width; if the superclass gives null,
        // the current component height is used.
        return super.getMinimumSize()?.let { minimumSize ->
            Dimension(minimumWidth, minimumSize.height)
        } ?: Dimension(minimumWidth, height)
    }

    @SuppressWarnings("MagicNumber")
    override fun getPreferredScrollableViewportSize(): Dimension {
        // Limit viewport height to a maximum to prevent it from growing infinitely
        val maxLines = 12  // Maximum lines before scrolling
        val lineHeight = getFontMetrics(font).height
        // With a line height of 17 and insets of 4 top and 4 bottom, this is 17 * 12 + 8 = 212, so
        // a preferred height of 300 is cut to 212 while 150 is returned unchanged.
        val maxHeight = lineHeight * maxLines + insets.top + insets.bottom

        val preferred = super.getPreferredScrollableViewportSize()
        return if (preferred.height > maxHeight) {
            Dimension(preferred.width, maxHeight)
        } else {
            preferred
        }
    }

    fun allowSubmit() {
        canSubmit = true
    }

    fun preventSubmit() {
        canSubmit = false
    }

    fun submit() {
        val dataContext = DataManager.getInstance().getDataContext(this)
        submit(dataContext)
    }

    fun submit(dataContext: DataContext) {
        // Blocked or whitespace-only input returns without clearing the field.
        if (!canSubmit) return
        val input = text.trim()
        if (input.isEmpty()) {
            return
        }

        // The field is cleared before publishing, and listeners receive the trimmed text with the
        // data context.
        this.text = ""
        messageBus.syncPublisher(InputSendStopListener.TOPIC).onSend(input, dataContext)
    }

    fun tryLoadOlderInput(): Boolean {
        // The current text and a list copy of the context items are saved before moving, so
        // returning to this entry restores them.
        val currentContextItems = contextService.contextItems.value.toList()
        val currentText = this.getText()
        inputHistory.saveCurrent(currentText, currentContextItems)
        return inputHistory.older()?.let { newInput ->
            applyInput(newInput)
            // Older entries put the caret at the start; newer ones put it at the end. When the
            // history has nothing further, this returns false, but the current state has still
            // been saved.
            this.caretPosition = 0
            true
        } ?: false
    }

    fun tryLoadNewerInput(): Boolean {
        val currentContextItems = contextService.contextItems.value.toList()
        val currentText = this.getText()
        inputHistory.saveCurrent(currentText, currentContextItems)
        return inputHistory.newer()?.let { newInput ->
            applyInput(newInput)
            this.caretPosition = document.length
            true
        } ?: false
    }

    private fun applyInput(input: Input<List<ContextItem>>) {
        // Clears first, then calls addItem once per source of each stored item, so an item with
        // several sources is added several times.
        contextService.clearAllItems()

        input.extra.forEach {
            val item = it as ContextItem
            item.sources.forEach { source ->
                contextService.addItem(item, source as ContextSource)
            }
        }

        this.text = input.query

        // Stops undo from stepping back into the text that was shown before the history entry was
        // loaded.
        discardUndoHistory(styledDocument)
    }

    fun dispose() {
        // Only the navigation actions are removed here; the other installed actions stay in the
        // action map.
        NavigationInputTextAreaActionVisitor.removeActions(this)
        popupCoordinator.dispose()
    }

    private fun installKeyboardActions() {
        // Install keyboard actions only once
        if (actionMap.get(ActionType.UP.key) == null) {
            HistoricalInputTextAreaActionVisitor(::tryLoadOlderInput, ::tryLoadNewerInput).addActions(this)
            SubmitInputTextAreaActionVisitor(::submit).addActions(this)
            FocusInputTextAreaActionVisitor.addActions(this)
            NewlineInputTextAreaActionVisitor.addActions(this)

            // Install popup controller actions with coordinator handling priority
            PromptTemplateTextAreaActionVisitor(popupCoordinator.promptTemplatePopupController).addActions(this)
            RemoteAgentTextAreaActionVisitor(popupCoordinator.remoteAgentPopupController).addActions(this)
            ContextInputTextAreaActionVisitor(popupCoordinator.contextPopupController).addActions(this)

            // Added after the popup controller actions.
            NavigationInputTextAreaActionVisitor.addActions(this)
        }
    }
}

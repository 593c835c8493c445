/*
 * Embeds a Swing chat panel in an IntelliJ editor as a block inlay above a document offset, and
 * keeps it placed, sized and laid out as the document, the editor width, the theme and the chat
 * state change. The component is its own inlay renderer: createInlay sizes the panel and adds the
 * block element, the calc methods report that size back to the editor, and paint copies the
 * inlay's bounds onto the panel. A zero-length range marker holds the intended offset, and a
 * document listener recreates the inlay when it drifts or turns invalid, with isUpdatingInlay
 * blocking re-entry until the queued recreation runs. Layout switches (initial, generating,
 * follow-up) and resizing are queued to the EDT with invokeLater. Key strokes are routed through
 * executeKeyStroke, and dispose removes both listeners and releases the inlay and marker.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.session.component.SecondaryTextLabel
import com.github.cyvotia.platform.utils.escapeHtml
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.ide.DataManager
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.LayoutFocusTraversalPolicy

/**
 * Serves as the panel's content, as the EditorCustomElementRenderer of its own inlay and as the
 * key-stroke router; init registers it under parentDisposable, so dispose runs when that parent is
 * disposed.
 */
class InlineChatComponent(
    parentDisposable: Disposable,  // used to register dispose()
    val project: Project,
    val editor: Editor,
    val log: Logger = GitHubLogger(InlineChatComponent::class.java),
) : JPanel(GridBagLayout()), EditorCustomElementRenderer, KeyStrokeExecutor, Disposable {

    companion object {
        /**
         * getEditorVisibleWidth clamps the editor's visible width into 400..800, so a 1200 px view
         * gives 800 and a 300 px view gives 400.
         */
        private const val MIN_WIDTH = 400 // Minimum inline chat width
        private const val MAX_WIDTH = 800 // Maximum inline chat width
        /**
         * Starting value of cachedWidth only; init replaces it with the clamped editor width
         * before any inlay exists.
         */
        private const val DEFAULT_WIDTH = 800
        /**
         * A message longer than 20 characters is cut to 20 plus an ellipsis in the label; the
         * tooltip keeps the full text.
         */
        private const val MAX_PER_MESSAGE_LENGTH = 20 // truncate label only
    }

    /**
     * The block inlay currently rendering this component; null before the first createInlay and
     * after dispose, and each createInlay disposes the old one before storing the new one.
     */
    var inlay: Inlay<*>? = null
    var inlineContainer: Container? = null
    /**
     * The width used by both createInlay and redraw for the component and so for the inlay;
     * refreshed in init, in createInlay and on visible width changes.
     */
    private var cachedWidth = DEFAULT_WIDTH  // Initial width until the editor width is read
    /**
     * Zero-length marker at the offset where the inlay belongs; the document listener compares its
     * start with the inlay's offset.
     */
    private var positionMarker: RangeMarker? = null
    /**
     * Set first in dispose; the document listener and the deferred body of createInlay check it,
     * so work queued before disposal does not build a new inlay.
     */
    private val isDisposed: AtomicBoolean = AtomicBoolean(false)

    /**
     * A DocumentListener that tracks changes to the inline chat position during document modifications.
     *
     * The listener detects when the physical inlay has drifted from our tracked position marker and
     * recreates the inlay at the correct position. If the inlay or the marker became invalid, the inlay
     * is recreated at the marker's offset or, failing that, at the caret.
     */
    private val documentChangeListener = object : DocumentListener {
        // Handles two cases: if the inlay or the marker exists but is invalid, it recreates at the
        // marker or the caret; if both are valid but their offsets differ, it recreates at the
        // marker. Example: marker start 120 and inlay offset 118 after an edit leads to
        // createInlay(120). Before the first createInlay both are null and nothing happens.
        override fun documentChanged(event: DocumentEvent) {
            if (isDisposed.get()) return

            // Prevent recursive updates when we're already updating the inlay
            if (isUpdatingInlay.get()) {
                return
            }

            // Reads the fields once so every check below and the recreation use the same objects
            // within this event.
            val marker = positionMarker
            val currentInlay = inlay

            if ((currentInlay != null && !currentInlay.isValid) || (marker != null && !marker.isValid)) {
                // Recreate at the marker if still valid, otherwise at the caret within the document
                val safeOffset = marker?.takeIf { it.isValid }?.startOffset
                    ?: editor.caretModel.primaryCaret.offset.coerceAtMost(editor.document.textLength)
                // Set before the recreation is queued so further document events are ignored until
                // createInlay runs; it clears the flag in its finally block or in its disposed
                // branch.
                isUpdatingInlay.set(true)
                createInlay(safeOffset)
                return
            }

            // Only do marker-based tracking if marker is still valid
            if (marker != null && currentInlay != null && marker.isValid && currentInlay.isValid) {
                // The marker's start is the intended position; an inlay offset that differs from
                // it after the edit means the inlay no longer sits where it should.
                val markerOffset = marker.startOffset
                val currentInlayOffset = currentInlay.offset

                if (markerOffset != currentInlayOffset && marker.isValid) {
                    if (!isUpdatingInlay.get()) {
                        // Raising the flag before queuing means a burst of edits queues a single
                        // recreation instead of one per event.
                        isUpdatingInlay.set(true)

                        // Recreate inlay at the marker's valid position
                        createInlay(markerOffset)
                    }
                }
            }
        }
    }

    // Flag to prevent recursive inlay updates during document modifications
    private val isUpdatingInlay = AtomicBoolean(false)

    /**
     * Vertical scrolling also fires this listener, but only a width change matters; the width is
     * clamped again and redraw resizes the inlay to match.
     */
    private val visibleAreaListener = VisibleAreaListener { event ->
        if (event.newRectangle.width != event.oldRectangle.width) {
            cachedWidth = getEditorVisibleWidth()
            redraw()
        }
    }

    /**
     * Built before the header and control panel fields because both take it as their argument, and
     * property initializers run in declaration order.
     */
    val chatInputPanel: InlineChatInputPanel = InlineChatInputPanel(this, editor)

    private val headerPanel: InlineChatHeaderPanel = InlineChatHeaderPanel(chatInputPanel)

    val controlPanel: InlineChatControlPanel = InlineChatControlPanel(chatInputPanel)

    // Close button created with the actionButton method
    private val closeButton = actionButton(CloseInlineChatAction(editor)).apply {
        isOpaque = false
        // The button starts in topRowPanel; once the initial state is left, rebuildContentArea
        // adds it to the content row, and since a Swing component has one parent, that moves it
        // out of the top row.
        border = BorderFactory.createEmptyBorder(8, 0, 8, 4)
    }

    // Top row panel that holds header (left) and close button (right aligned)
    private val topRowPanel: JPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
        // Header takes remaining space on the left
        add(headerPanel, gbc(0, 0, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL))
        // Close button stays on the right
        add(closeButton, gbc(1, 0, anchor = GridBagConstraints.NORTHEAST))
    }

    /**
     * Set by setContent; rebuildContentArea shows it only while the message labels panel is
     * hidden.
     */
    private var centerContent: JComponent? = null
    /**
     * True until updateLayoutForGenerating; while true, rebuildContentArea leaves the close button
     * in the top row.
     */
    private var isInitialState: Boolean = true

    /**
     * Row holding the labels, the center content or a spacer, plus the close button after the
     * initial state; a click on its empty area moves focus to the chat input.
     */
    private val contentAreaWithClose: JPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
        addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
    }

    /**
     * Reports zero preferred and minimum width so a long label cannot widen the GridBag column
     * past the inlay width; the label is clipped instead, while the height still follows the
     * content.
     */
    private val userMessageLabelsPanel: JPanel = object : JPanel(BorderLayout()) {
        override fun getPreferredSize(): Dimension {
            val pref = super.getPreferredSize()
            return Dimension(0, pref.height)
        }

        override fun getMinimumSize(): Dimension {
            val min = super.getMinimumSize()
            return Dimension(0, min.height)
        }
    }.apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 5, 8, 16)
        // Hidden until insertMessageLabelsIntoCenterContent shows it; its visibility is the flag
        // rebuildContentArea checks to choose between labels and center content.
        isVisible = false
    }


    /**
     * A 9 px strip that only the follow-up layout places between the content and the header.
     */
    private val separatorLine: JPanel = object : JPanel() {
        init {
            isOpaque = false
            preferredSize = Dimension(0, 9)
            minimumSize = Dimension(0, 9)
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2d = g as? Graphics2D ?: return

            val originalClip = g2d.clip
            // Clip and fill reach 11 px past each side of the strip, into the surrounding padding;
            // with width 300 the paint covers x from -11 to 311.
            val expandRange = 11
            g2d.setClip(-expandRange, 0, width + expandRange * 2, height)

            // Background first, then a 1 px border line at y 8, the last row of the 9 px height.
            g2d.color = Style.Colors.InlineChat.background
            g2d.fillRect(-expandRange, 0, width + expandRange * 2, height)

            g2d.color = Style.Colors.InlineChat.border
            g2d.fillRect(-expandRange, 8, width + expandRange * 2, 1)

            // Restoring the clip keeps the widened area from affecting later painting with the
            // same Graphics.
            g2d.clip = originalClip
        }

        // Matches the widened painted area, so mouse hits in the 11 px side margins land on the
        // separator.
        override fun contains(x: Int, y: Int): Boolean {
            return x >= -11 && x < width + 11 && y >= 0 && y < height
        }
    }


    init {

        isOpaque = false
        cursor = Cursor.getDefaultCursor()

        // Data contexts built from this component can resolve SESSION and MESSAGE_BUS to the
        // controller's current values, which lets actions find the chat session; any other key
        // gives null.
        DataManager.registerDataProvider(this) { dataId ->
            when {
                CopilotAgentDataKeys.SESSION.`is`(dataId) -> chatInputPanel.chatSessionController.session
                CopilotAgentDataKeys.MESSAGE_BUS.`is`(dataId) -> chatInputPanel.chatSessionController.messageBus
                else -> null
            }
        }

        // The outer 12 px matches the 12f padding in paintComponent, so the rounded box is drawn
        // at the edge of that margin and the inner 7/13 px keeps children inside it; the total
        // insets are 19 px vertically and 25 px horizontally.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12), // External spacing from code
            BorderFactory.createEmptyBorder(7, 13, 7, 13)    // Internal padding
        )

        // Initial rows: 0 is the header with the close button, 1 is the control panel, and 2 is
        // the content area, which takes the extra height; the layout methods below later replace
        // these rows.
        add(topRowPanel, gbc(0, 0, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL))
        add(controlPanel, gbc(0, 1, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL))
        add(contentAreaWithClose, gbc(0, 2, weightx = 1.0, weighty = 1.0, fill = GridBagConstraints.BOTH))

        // Any child present at this point that is resized triggers redraw, which resizes the inlay
        // when the preferred height no longer matches.
        inAllChildren(this@InlineChatComponent) { component ->
            component.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    redraw()
                }
            })
        }


        // Listen to document changes to keep the inlay at its tracked position
        editor.document.addDocumentListener(documentChangeListener)

        // Initialize cached width from editor
        cachedWidth = getEditorVisibleWidth()

        // Listen for editor visible area width changes
        editor.scrollingModel.addVisibleAreaListener(visibleAreaListener)

        // Listen for theme/look-and-feel changes and trigger redraw
        application.messageBus
            .connect(this)
            .subscribe(LafManagerListener.TOPIC, LafManagerListener {
                // A theme change can alter fonts and insets and so the preferred height; redraw
                // resizes only if the size really differs.
                redraw()
            })

        // Both this registration and the message bus connection above are tied to this component,
        // so the theme subscription ends with it.
        Disposer.register(parentDisposable, this)

        // Enable tab navigation between focusable components
        isFocusCycleRoot = true
        // As a focus cycle root, the panel keeps Tab traversal inside itself, moving through its
        // focusable children in layout order; handleKeyboardFocusChange relies on this.
        focusTraversalPolicy = LayoutFocusTraversalPolicy()
    }

    /**
     * Show message labels for user agent inputs
     */
    fun addUserMessage(showLabels: Boolean) {
        // A false argument leaves the labels and the layout untouched.
        if (!showLabels) return

        // The copy is taken now, so the queued EDT task shows the inputs as they were at call time
        // even if the list changes meanwhile.
        val messagesSnapshot = chatInputPanel.agentModeInputs.toList()

        // Order matters: the labels are set up first so rebuildContentArea sees the panel visible
        // and places it instead of the center content.
        ApplicationManager.getApplication().invokeLater {
            insertMessageLabelsIntoCenterContent(messagesSnapshot)
            rebuildContentArea()
            contentAreaWithClose.revalidate()
            contentAreaWithClose.repaint()
            redraw()
        }
    }

    /**
     * Render user message labels as a single line, with the full messages in the tooltip
     */
    private fun insertMessageLabelsIntoCenterContent(messages: List<String>) {
        // An empty list hides the panel, so rebuildContentArea falls back to the center content or
        // a spacer.
        if (messages.isEmpty()) {
            userMessageLabelsPanel.isVisible = false
            return
        }

        // Example: ["fix the null check in parser", "add tests"] gives "fix the null check i… |
        // add tests".
        val labelText = messages.joinToString(" | ") { msg ->
            if (msg.length > MAX_PER_MESSAGE_LENGTH) {
                msg.substring(0, MAX_PER_MESSAGE_LENGTH) + "\u2026"
            } else msg
        }

        // Each message is HTML-escaped inside the tooltip so markup in user text shows literally;
        // the label itself has html.disable set, so its text is never parsed as HTML.
        val tooltipText = "<html><body>" +
                messages.joinToString(" | ") { escapeHtml(it) } +
                "</body></html>"

        val textLabel = SecondaryTextLabel(labelText).apply { putClientProperty("html.disable", true); foreground = Style.Colors.SECONDARY_TEXT; toolTipText = tooltipText }

        // Clearing first makes repeated calls replace the label instead of stacking new ones.
        userMessageLabelsPanel.removeAll()
        userMessageLabelsPanel.add(textLabel, BorderLayout.CENTER)
        userMessageLabelsPanel.revalidate()
        userMessageLabelsPanel.repaint()
        userMessageLabelsPanel.isVisible = true
    }

    /**
     * Rebuild content area from the message labels, the center content or an empty spacer
     */
    private fun rebuildContentArea() {
        // Column 0 gets exactly one child, chosen in this priority: the labels panel, then the
        // center content, then an empty spacer.
        contentAreaWithClose.removeAll()

        if (userMessageLabelsPanel.isVisible) {
            // Show user message labels instead of center content
            contentAreaWithClose.add(
                userMessageLabelsPanel, gbc(0, 0, weightx = 1.0, weighty = 1.0,
                    fill = GridBagConstraints.HORIZONTAL, anchor = GridBagConstraints.NORTH)
            )
        } else if (centerContent != null) {
            contentAreaWithClose.add(
                centerContent!!, gbc(0, 0, weightx = 1.0, weighty = 1.0, fill = GridBagConstraints.BOTH)
            )
        } else {
            // The spacer keeps a weighted cell in the row, so the close button still sits at the
            // top right when there is no content.
            val spacer = JPanel().apply {
                isOpaque = false
            }
            contentAreaWithClose.add(spacer, gbc(0, 0, weightx = 1.0, weighty = 1.0, fill = GridBagConstraints.BOTH))
        }

        // Column 1 gets the close button only after the initial state, when the top row may no
        // longer be shown.
        if (!isInitialState) {
            contentAreaWithClose.add(
                closeButton, gbc(1, 0, anchor = GridBagConstraints.NORTHEAST)
            )
        }
    }

    /**
     * Makes the content opaque with the inline chat background and hides the labels before
     * showContent, so the rebuild picks this content rather than the label summary.
     */
    fun setContent(content: JComponent) {
        content.isOpaque = true
        content.background = Style.Colors.InlineChat.background
        centerContent = content

        userMessageLabelsPanel.isVisible = false

        showContent()
    }

    /**
     * Gives -1 while no inlay exists.
     */
    fun getInlayOffset(): Int {
        return inlay?.offset ?: -1
    }

    /**
     * Evaluated on the EDT when the task runs: the buttons show only in agent mode, with pending
     * changes and an unlocked session.
     */
    fun updateActionButtonsVisibility() {
        ApplicationManager.getApplication().invokeLater {
            val isSessionLocked = chatInputPanel.chatSessionController.isLocked()
            val hasPendingChanges = chatInputPanel.chatSessionController.hasPendingChanges()
            val isAgentMode = chatInputPanel.isAgentMode

            controlPanel.updateActionButtonsVisibility(
                isAgentMode && hasPendingChanges && (!isSessionLocked)
            )
        }
    }

    /**
     * Ensures action buttons are visible for restored agent sessions
     */
    fun showRestoredAgentSessionButtons() {
        // Same rule as updateActionButtonsVisibility without the agent-mode check, so a restored
        // session with pending changes that is not locked shows the buttons.
        ApplicationManager.getApplication().invokeLater {
            val isSessionLocked = chatInputPanel.chatSessionController.isLocked()
            val hasPendingChanges = chatInputPanel.chatSessionController.hasPendingChanges()

            controlPanel.updateActionButtonsVisibility(hasPendingChanges && !isSessionLocked)
        }
    }

    fun switchToFollowUpMode() {
        updateLayoutForFollowUp()
    }

    /**
     * Generating layout: the content row and then the control panel, with the top row dropped.
     * isInitialState is cleared before the rebuild so the close button goes into the content row,
     * the only row that remains.
     */
    fun updateLayoutForGenerating() {
        ApplicationManager.getApplication().invokeLater {
            isInitialState = false

            rebuildContentArea()

            this@InlineChatComponent.removeAll()
            this@InlineChatComponent.add(
                contentAreaWithClose, gbc(0, 0, weightx = 1.0, weighty = 1.0, fill = GridBagConstraints.BOTH)
            )
            this@InlineChatComponent.add(
                controlPanel, gbc(0, 1, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL)
            )

            this@InlineChatComponent.revalidate()
            this@InlineChatComponent.repaint()
        }
    }

    /**
     * Does nothing while no content has been set; otherwise it rebuilds the content row on the EDT
     * and resizes the inlay.
     */
    private fun showContent() {
        if (centerContent == null) return

        ApplicationManager.getApplication().invokeLater {
            rebuildContentArea()
            contentAreaWithClose.revalidate()
            contentAreaWithClose.repaint()
            redraw()
        }
    }

    /**
     * Follow-up layout: content, separator, header and control panel in rows 0 to 3; the header
     * switches mode and the input is cleared with a follow-up placeholder.
     */
    private fun updateLayoutForFollowUp() {
        ApplicationManager.getApplication().invokeLater {
            headerPanel.switchToFollowUpMode()
            chatInputPanel.inputComponent.updatePlaceholder("Add a follow-up")
            chatInputPanel.inputComponent.text = ""

            this@InlineChatComponent.removeAll()

            this@InlineChatComponent.add(
                contentAreaWithClose, gbc(0, 0, weightx = 1.0, weighty = 1.0, fill = GridBagConstraints.BOTH)
            )
            this@InlineChatComponent.add(
                separatorLine, gbc(0, 1, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL)
            )
            this@InlineChatComponent.add(
                headerPanel, gbc(0, 2, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL)
            )
            this@InlineChatComponent.add(
                controlPanel, gbc(0, 3, weightx = 1.0, fill = GridBagConstraints.HORIZONTAL)
            )

            this@InlineChatComponent.revalidate()
            this@InlineChatComponent.repaint()
        }
    }

    /**
     * The panel is not opaque, so only this rounded box is filled. Example: at 600x200 the box
     * starts at (12, 12) with size 575x175 and a corner arc of 16.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Works on a copy so the rendering hint and colour changes do not leak into other
        // painting; the copy is disposed at the end.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON
        )

        val arc = 8f
        val lineWidth = 1f
        val padding = 12f
        // Subtracting lineWidth keeps the 1 px stroke on the right and bottom edges inside the
        // painted area.
        val rect = RoundRectangle2D.Float(
            padding, padding, width - 2f * padding - lineWidth, height - 2f * padding - lineWidth, arc * 2, arc * 2
        )

        g2d.color = Style.Colors.InlineChat.background
        g2d.fill(rect)

        g2d.color = Style.Colors.InlineChat.border
        g2d.draw(rect)
        g2d.dispose()
    }

    /**
     * Deferred to the EDT. It drops the old inlay and marker, clamps the offset, creates a new
     * marker, sizes the component and adds a block inlay; isUpdatingInlay is cleared whether this
     * succeeds, throws or finds the component disposed.
     */
    fun createInlay(offset: Int) {
        ApplicationManager.getApplication().invokeLater {
            // Safe check before proceeding
            if (isDisposed.get()) {
                isUpdatingInlay.set(false)
                return@invokeLater
            }

            try {
                // Clean up old inlay if it exists
                inlay?.dispose()

                // Clean up old marker if it exists
                positionMarker?.dispose()

                val currentDocumentLength = editor.document.textLength
                // An offset past the end is pulled back to the document length and a negative one
                // to 0; in a 300-character document, 500 becomes 300 and -5 becomes 0.
                val safeOffset = offset.coerceIn(0, currentDocumentLength)

                // Create a range marker at the offset to preserve its identity
                val newMarker = editor.document.createRangeMarker(safeOffset, safeOffset)
                newMarker.isGreedyToLeft = true  // Expands backwards: when text is inserted before marker
                newMarker.isGreedyToRight = false // Does NOT expand forwards: prevents auto-expansion when typing after marker
                // The marker is stored before the inlay is added. The size must be set before
                // addBlockElement because calcWidthInPixels and calcHeightInPixels return the
                // component's current size.
                positionMarker = newMarker
                // Update cached width before creating inlay
                cachedWidth = getEditorVisibleWidth()

                // IMPORTANT: Set component size to calculate height
                setSize(Dimension(cachedWidth, preferredSize.height))

                // Block inlay shown above the line at the offset
                inlay = editor.inlayModel.addBlockElement(safeOffset, false, true, 0, this@InlineChatComponent)

            } finally {
                // Always reset the flag to allow future updates
                isUpdatingInlay.set(false)
            }
        }
    }

    /** A change of the content (streamed text, a shown diff, another layout) may change the height the inlay needs. */
    override fun invalidate() {
        // Each invalidation queues a redraw. Because setSize itself invalidates, a resize queues
        // one more pass, and that pass finds the sizes equal and does nothing, which ends the
        // cycle.
        super.invalidate()
        redraw()
    }

    /**
     * Queued to the EDT. It compares the current size with cachedWidth and the preferred height.
     * Example: with cachedWidth 800, size 800x150 and a preferred height of 220, it sets 800x220
     * and inlay.update makes the editor read 220 from calcHeightInPixels.
     */
    fun redraw() {
        ApplicationManager.getApplication().invokeLater {
            // Update size based on cached width and preferred height (the content laid out at that width)
            val currentSize = size
            if (currentSize.width != cachedWidth || currentSize.height != preferredSize.height) {
                setSize(Dimension(cachedWidth, preferredSize.height))
                inlay?.update()  // Tell the inlay system the height changed
                revalidate()
                repaint()
            }
        }
    }

    /**
     * Example: a visible width of 650 is kept as is, 1200 becomes 800 and 300 becomes 400.
     */
    private fun getEditorVisibleWidth(): Int {
        val visibleWidth = editor.scrollingModel.visibleArea.width
        return visibleWidth.coerceIn(MIN_WIDTH, MAX_WIDTH)
    }

    /**
     * The flag goes first so an already queued createInlay exits. The listeners are removed before
     * the inlay is released, so no later event can recreate it, and the fields are set to null.
     */
    override fun dispose() {
        // Set disposed flag first to prevent any operations on disposed resources
        isDisposed.set(true)

        // Cleanup document listener first to prevent notifications during disposal
        editor.document.removeDocumentListener(documentChangeListener)

        // Cleanup visible area listener
        editor.scrollingModel.removeVisibleAreaListener(visibleAreaListener)

        // Cleanup all disposables in order
        inlay?.dispose()
        inlay = null

        positionMarker?.dispose()
        positionMarker = null
    }

    /**
     * The inlay's size is read from this component's size. createInlay and redraw set that size to
     * cachedWidth by preferred height, and inlay.update() makes the editor read it again.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = size.width

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        return size.height
    }

    /**
     * Draws nothing into g. It moves this component to the inlay's bounds and lays it out again
     * only when they changed, for example after lines above the inlay are added or removed; null
     * bounds are ignored.
     */
    override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        val newBounds = inlay.bounds
        if (newBounds != null) {
            if (bounds == newBounds) {
                // No change, skip re-layout
                return
            }
            // Bounds changed: apply and validate only now
            bounds = newBounds
            revalidate()
            repaint()
        }
    }

    /**
     * Routing order: an in-memory editor that has focus gets its context-menu shortcut or the
     * input's binding; then the input's own binding if the input has focus; then Escape; then Tab
     * or Shift-Tab; then the focus owner's binding. Any handled stroke returns true.
     */
    override fun executeKeyStroke(keyStroke: KeyStroke): Boolean {
        log.debug("executeKeyStroke: $keyStroke")

        // The listener the chat input binds to this key stroke, or null when it has none.
        val actionForKeyStroke = chatInputPanel.inputComponent.getActionForKeyStroke(keyStroke)
        val owner: Component? = FocusManager.getCurrentManager().focusOwner

        val ownerActionForKeyStroke = (owner as? JComponent)?.getActionForKeyStroke(keyStroke)

        // Editors backed by a LightVirtualFile get their shortcuts from their context menu group
        // instead of their own key bindings.
        if (owner is EditorComponentImpl && owner.editor.getFile() is LightVirtualFile) {
            try {
                // The null assertion and the cast throw if the editor has no context menu group id
                // or the action is not a DefaultActionGroup; the catch below logs it and returns
                // false.
                val actionGroup = ActionManager.getInstance()
                    .getAction(owner.editor.contextMenuGroupId!!) as DefaultActionGroup

                // Takes the first child with a keyboard shortcut whose first or second stroke
                // equals the given stroke.
                val menuAction = actionGroup.childActionsOrStubs.firstOrNull { action ->
                    action.shortcutSet.shortcuts.filterIsInstance<KeyboardShortcut>().any { shortcut ->
                        shortcut.firstKeyStroke == keyStroke || shortcut.secondKeyStroke == keyStroke
                    }
                }

                if (menuAction != null) {
                    // The data context comes from the focused editor, so the action runs against
                    // that editor, with the place name "EditorInlay".
                    val actionEvent = AnActionEvent.createFromDataContext(
                        "EditorInlay", null, DataManager.getInstance().getDataContext(owner)
                    )

                    ActionUtil.performActionDumbAwareWithCallbacks(menuAction, actionEvent)
                } else actionForKeyStroke?.actionPerformed(
                    ActionEvent(
                        chatInputPanel.inputComponent, 0, ""
                    )
                )


                // Prevent default handling
                return true
            } catch (e: Exception) {
                log.error("Failed to execute action for key stroke: $keyStroke", e)
                return false
            }
        }
        // Checking focus keeps the input's bindings from firing while another child holds focus.
        if (actionForKeyStroke != null && chatInputPanel.inputComponent.isFocusOwner) {
            actionForKeyStroke.actionPerformed(
                ActionEvent(
                    chatInputPanel.inputComponent, 0, ""
                )
            )
            return true
        }

        // These run before the owner's bindings, so a focused child never sees a plain Escape or
        // Tab through this path.
        if (handleEscapeKeyStroke(keyStroke)) return true
        if (handleKeyboardFocusChange(keyStroke)) return true

        if (ownerActionForKeyStroke != null) {
            ownerActionForKeyStroke.actionPerformed(
                ActionEvent(
                    owner, 0, ""
                )
            )
            return true
        }
        // Returning false reports the stroke as not handled here.
        return false
    }

    /**
     * Plain Tab moves focus forward and Shift-Tab moves it backward within this focus cycle; any
     * other modifier combination is not handled.
     */
    private fun handleKeyboardFocusChange(keyStroke: KeyStroke): Boolean {
        return when {
            keyStroke.keyCode == KeyEvent.VK_TAB && keyStroke.modifiers == 0 -> {
                FocusManager.getCurrentManager().focusOwner.transferFocus()
                true
            }

            keyStroke.keyCode == KeyEvent.VK_TAB && keyStroke.modifiers == (InputEvent.SHIFT_DOWN_MASK or InputEvent.SHIFT_MASK) -> {
                FocusManager.getCurrentManager().focusOwner.transferFocusBackward()
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Only plain Escape closes the whole inline chat through InlineChatService; Escape with a
     * modifier is not handled here.
     */
    private fun handleEscapeKeyStroke(keyStroke: KeyStroke): Boolean {
        return when {
            keyStroke.keyCode == KeyEvent.VK_ESCAPE && keyStroke.modifiers == 0 -> {
                InlineChatService.closeInlineChat(this)
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Clicking the content area's empty space puts focus in the chat input; the code expects the
     * editor to belong to a project.
     */
    private class FocusInputOnClickMouseListener(private val component: InlineChatComponent) : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            if (e == null) return
            val project = component.editor.project!!
            IdeFocusManager.getInstance(project).requestFocus(component.chatInputPanel.inputComponent, true)
        }
    }

}

/*
 * Drives one editor's next-edit suggestion from display to acceptance or dismissal. showSuggestion
 * replaces any current suggestion. If the target lines are on screen, it shows an inline popup, a
 * gutter icon and line highlights. If not, it shows a bottom-centred jump popup, and
 * applySuggestion first scrolls there and then shows the normal UI. A second applySuggestion
 * writes the text into the document and asks NextEditSuggestionsManager for the next suggestion.
 * Every close path goes through closePopupsInternal. A small telemetry state machine makes sure
 * each suggestion reports shown once, then at most one accepted or rejected event.
 */
package com.github.cyvotia.nes.controller

import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.nes.service.NextEditSuggestionsTelemetryService
import com.github.cyvotia.nes.ui.NextEditSuggestionsGutterIconRenderer
import com.github.cyvotia.nes.ui.NextEditSuggestionsJumpPopupComponent
import com.github.cyvotia.nes.ui.NextEditSuggestionsLineHighlighter
import com.github.cyvotia.nes.ui.NextEditSuggestionsPopupComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.messages.MessageBusConnection

import java.awt.Point
import java.awt.Window

/**
 * Controller for Next Edit Suggestions.
 * Manages gutter icon, line highlighting, popups and code application.
 */
class NextEditSuggestionsController(private val editor: Editor) : Disposable {

    /**
     * Tracks telemetry state for a suggestion to prevent duplicate sends.
     */
    private enum class TelemetryState {
        /**
         * Transitions go NONE to SHOWN (only in sendShownTelemetry), then SHOWN to ACCEPTED or
         * REJECTED; the two end states persist until showSuggestion resets to NONE for the next
         * suggestion.
         */
        NONE,           // No telemetry sent yet
        SHOWN,          // shown event sent
        ACCEPTED,       // acceptance event sent
        REJECTED        // rejection event sent (prevents double rejection)
    }

    /**
     * Inline popup next to the suggestion's first line; its close listener compares against this
     * field by identity, so it must hold the popup actually shown.
     */
    private var activePopup: JBPopup? = null
    private var activeJumpPopup: JBPopup? = null  // Special popup for jump mode (range not visible)
    /**
     * The suggestion every later step (apply, jump, telemetry, repositioning) reads; it is
     * replaced by showSuggestion and cleared only by dispose.
     */
    private var activeSuggestion: NextEditSuggestionsResult.NextEditSuggestions? = null
    /**
     * A jump-mode suggestion stays NONE until its inline popup appears, so dismissing it before
     * the jump sends no rejection.
     */
    private var telemetryState: TelemetryState = TelemetryState.NONE  // Tracks what telemetry was sent
    private var gutterIconHighlighter: RangeHighlighter? = null
    private val lineHighlighter = NextEditSuggestionsLineHighlighter(editor)
    /**
     * Volatile because applySuggestion hands work to a pooled thread, and the flag may be read off
     * the EDT.
     */
    @Volatile
    private var isDisposing = false

    // Flag indicating jump mode is active (suggestion shown via jump popup)
    private var isJumpMode: Boolean = false

    // Incremented on every close so a deferred show from an earlier request can tell it is stale
    @Volatile
    private var showRequestId = 0

    // Telemetry service for sending shown/accepted/rejected events
    private val telemetryService = NextEditSuggestionsTelemetryService.getInstance()

    // Track the active menu popup so it is closed together with the suggestion popups
    private var activeMenuPopup: JBPopup? = null

    // Track the scroll listener to remove it on dispose
    private var scrollListener: VisibleAreaListener? = null

    // Track the message bus connection for file editor listener
    private var messageBusConnection: MessageBusConnection? = null

    /**
     * Cleans up by removing all listeners and closing popups.
     */
    override fun dispose() {
        // Makes dispose idempotent; the public entry points also check this flag, so nothing new
        // is shown after disposal begins.
        if (isDisposing) return
        isDisposing = true

        val logger = Logger.getInstance(NextEditSuggestionsController::class.java)
        logger.debug("Disposing NextEditSuggestionsController")

        // Close all popups directly
        closePopupsInternal()

        // Disconnect message bus connection to prevent memory leaks
        messageBusConnection?.disconnect()
        // Disconnecting removes both file-editor callbacks, so hidePopup can no longer be
        // triggered by file switches or closes.
        messageBusConnection = null

        // Clear references
        activeSuggestion = null
    }

    /**
     * Must stay after the property declarations: Kotlin runs initializers and init blocks in
     * textual order, and an earlier init would have its messageBusConnection overwritten with
     * null.
     */
    init {
        // Register for file editor manager events to close popup on file switch
        setupFileEditorListener()
    }

    /**
     * Show a suggestion with gutter icon, line highlighters and popup,
     * or a jump popup if the suggestion range is not visible.
     *
     * @param suggestion The suggestion to show
     */
    fun showSuggestion(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        // Guard against operations after disposal
        if (isDisposing) return

        // Clears the previous suggestion's popups, highlights and scroll listener before the
        // fields are overwritten, so nothing from the old suggestion is left behind.
        closePopupsInternal()
        val requestId = showRequestId

        activeSuggestion = suggestion
        // Without this reset, a new suggestion would inherit ACCEPTED or REJECTED and never send
        // shown telemetry.
        telemetryState = TelemetryState.NONE  // Reset telemetry state for new suggestion

        // Visibility is measured now, on the caller's thread, and the branch is fixed before the
        // deferred UI work runs, even if the user scrolls in between.
        val isVisible = isSuggestionVisible(suggestion)
        isJumpMode = !isVisible

        // The UI is built in a later EDT event, so a quick hidePopup can run before anything is
        // shown.
        invokeLater {
            if (isDisposing || requestId != showRequestId) return@invokeLater
            if (isVisible) {
                // Range visible - show hint popup, gutter icon, and line highlighters
                createAndShowPopup()
                // Gutter icon and highlights are only added in the visible branch; in jump mode
                // they appear after jumpToSuggestion has scrolled.
                showGutterIcon(suggestion)
                lineHighlighter.showHighlighters(suggestion)
            } else {
                // Range NOT visible - show jump popup to navigate
                createAndShowJumpPopup()
                val logger = Logger.getInstance(NextEditSuggestionsController::class.java)
                logger.info("Suggestion range not visible, showing jump popup")
            }
        }
    }

    /**
     * Apply the current suggestion to the editor.
     * If range is not visible (jump mode), jump to it first.
     */
    fun applySuggestion() {
        // Guard against operations after disposal
        if (isDisposing) return

        // With no active suggestion, accepting is a no-op.
        val suggestion = activeSuggestion ?: return

        // In jump mode the first accept only navigates: it clears isJumpMode and shows the normal
        // UI, so a second accept performs the edit.
        if (isJumpMode) {
            // Jump to suggestion location instead of applying
            jumpToSuggestion(suggestion)
        } else {
            // Send accepted telemetry when suggestion is accepted.
            sendAcceptedTelemetry()

            // Close popups before applying
            closePopupsInternal()

            // Apply the suggestion on a background thread, then fetch next
            ApplicationManager.getApplication().executeOnPooledThread {
                // Blocks this pooled thread until the EDT write completes, so
                // scheduleNextSuggestion sees the caret already moved past the inserted text.
                applySuggestionToEditor(suggestion)
                scheduleNextSuggestion()
            }
        }
    }

    /**
     * Hide the current popup and clear highlighters
     */
    fun hidePopup() {
        // Guard against operations after disposal
        if (isDisposing) return

        // Send rejected telemetry when suggestion is dismissed.
        // This uses sendRejectedTelemetry() which has duplicate prevention built in
        // via telemetryState check (only sends if state is SHOWN).
        sendRejectedTelemetry()

        closePopupsInternal()
    }

    /**
     * Internal method to close all popups without updating telemetryState.
     */
    private fun closePopupsInternal() {
        showRequestId++

        // Remove scroll listener to prevent memory leaks
        removeScrollListener()

        // Remove highlighters and gutter icon
        hideGutterIcon()
        lineHighlighter.hideHighlighters()

        // Close and null out - wrap in try-catch to handle disposed popup race conditions
        try {
            // Each popup is cancelled in its own try, so a failure on one still clears the others,
            // and finally always drops the reference.
            activePopup?.takeIf { !it.isDisposed }?.cancel()
        } catch (e: Exception) {
            Logger.getInstance(NextEditSuggestionsController::class.java)
                .debug("Error cancelling activePopup", e)
        } finally {
            activePopup = null
        }

        try {
            // Jump popup teardown follows the same pattern; this popup has no close listener of
            // its own.
            activeJumpPopup?.takeIf { !it.isDisposed }?.cancel()
        } catch (e: Exception) {
            Logger.getInstance(NextEditSuggestionsController::class.java)
                .debug("Error cancelling activeJumpPopup", e)
        } finally {
            activeJumpPopup = null
        }

        try {
            // The menu popup is only registered through setActiveMenuPopup and is closed together
            // with the suggestion popups.
            activeMenuPopup?.takeIf { !it.isDisposed }?.cancel()
        } catch (e: Exception) {
            Logger.getInstance(NextEditSuggestionsController::class.java)
                .debug("Error cancelling activeMenuPopup", e)
        } finally {
            activeMenuPopup = null
        }
    }

    /**
     * Check if any popup is currently visible.
     *
     * @return true if popup is visible, jump popup is visible, or menu popup is visible
     */
    fun isVisible(): Boolean {
        // Guard against operations after disposal
        if (isDisposing) return false

        // Disposed popups count as hidden; any one of the three visible popups makes the
        // controller report visible.
        return (activePopup?.takeIf { !it.isDisposed }?.isVisible == true) ||
               (activeMenuPopup?.takeIf { !it.isDisposed }?.isVisible == true) ||
               (activeJumpPopup?.takeIf { !it.isDisposed }?.isVisible == true)
    }

    /**
     * Set the active menu popup to track it.
     */
    fun setActiveMenuPopup(menuPopup: JBPopup?) {
        // Passing null stops tracking; a tracked menu is cancelled by closePopupsInternal and
        // counted by isVisible.
        activeMenuPopup = menuPopup
    }

    /**
     * Setup listener for file editor events to close popup on file switch
     */
    private fun setupFileEditorListener() {
        // An editor without a project gets no file listeners, so file switches and closes will not
        // dismiss its suggestion.
        val project = editor.project ?: return
        // The connection is stored so dispose can disconnect it; it is not tied to a parent
        // Disposable here.
        messageBusConnection = project.messageBus.connect()

        messageBusConnection?.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            // Fires on tab selection changes; a null newEditor (last tab gone) is ignored here and
            // left to fileClosed.
            override fun selectionChanged(event: FileEditorManagerEvent) {
                // Close popup when switching files
                if (event.newEditor != null && (event.newEditor as? TextEditor)?.editor != editor) {
                    // Goes through hidePopup, so a shown suggestion is reported as rejected when
                    // the user moves away.
                    hidePopup()
                }
            }

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                // Close popup if the file is being closed
                val editorFile = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
                    .getFile(editor.document)
                // Matches by the VirtualFile behind this editor's document, so closing any other
                // file leaves the suggestion alone.
                if (editorFile == file) {
                    hidePopup()
                }
            }
        })
    }

    // =====================
    // Private helper methods
    // =====================

    private fun isSuggestionVisible(suggestion: NextEditSuggestionsResult.NextEditSuggestions): Boolean {
        val range = suggestion.range
        val visibleArea = editor.scrollingModel.visibleArea
        // The top and bottom pixel rows of the scrolled viewport are converted into logical lines,
        // so the comparison accounts for folding.
        val startVisiblePos = editor.xyToLogicalPosition(Point(0, visibleArea.y))
        val endVisiblePos = editor.xyToLogicalPosition(Point(0, visibleArea.y + visibleArea.height))

        // Check if any part of suggestion range is visible
        return range.end.line >= startVisiblePos.line && range.start.line <= endVisiblePos.line
    }

    private fun createAndShowPopup() {
        // Reads the field rather than taking a parameter, so it shows whatever suggestion is
        // active when the deferred call finally runs.
        val suggestion = activeSuggestion ?: return
        val range = suggestion.range
        val logicalPos = LogicalPosition(range.start.line, range.start.character)

        // Validate position
        if (!isValidPosition(logicalPos)) {
            // A start line outside the document shows nothing and sends no shown telemetry,
            // leaving the state at NONE.
            return
        }

        val popup = createPopup(suggestion)
        // An earlier popup is detached before cancelling so its close listener leaves the new UI alone.
        activePopup?.let { previous ->
            activePopup = null
            if (!previous.isDisposed) previous.cancel()
        }
        // Assigned before show, because the close listener only cleans up when activePopup is this
        // exact popup.
        activePopup = popup

        // Calculate popup position: place right after the last meaningful character on the line
        val popupPosition = calculatePopupPosition(logicalPos)
        // The point is in contentComponent coordinates; showPopupAtPosition may convert it to the
        // IDE window's coordinates.
        showPopupAtPosition(popup, RelativePoint(editor.contentComponent, popupPosition))

        // Setup scroll listener to reposition popup on scroll
        setupScrollListener()

        // Send shown telemetry when popup is displayed
        sendShownTelemetry()
    }

    private fun isValidPosition(position: LogicalPosition): Boolean {
        // Only the line is checked; the column is not limited to the line length.
        val document = editor.document
        return position.line >= 0 && position.line < document.lineCount
    }

    /**
     * Same line test as isSuggestionVisible, but for a single line; updatePopupPosition uses it to
     * hide the popup once the start line scrolls away.
     */
    private fun isPositionVisible(position: LogicalPosition): Boolean {
        val visibleArea = editor.scrollingModel.visibleArea
        val startVisiblePos = editor.xyToLogicalPosition(Point(0, visibleArea.y))
        val endVisiblePos = editor.xyToLogicalPosition(Point(0, visibleArea.y + visibleArea.height))
        return position.line >= startVisiblePos.line && position.line <= endVisiblePos.line
    }

    private fun createPopup(
        suggestion: NextEditSuggestionsResult.NextEditSuggestions
    ): JBPopup {
        // Throws IllegalStateException when the editor has no project.
        val popupComponent = NextEditSuggestionsPopupComponent(
            suggestion = suggestion,
            project = editor.project ?: error("No project"),
            editor = editor
        )

        // Focus, outside-click, window and ESC cancellation are all off, so only this controller's
        // close paths end the popup; the keyboard stays in the editor.
        val builder = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(popupComponent, null)
            .setFocusable(false)           // Don't steal keyboard focus
            .setRequestFocus(false)        // Don't request focus
            .setShowBorder(false)          // Border handled by component
            .setShowShadow(true)
            .setCancelOnClickOutside(false)  // Don't cancel on click outside
            .setCancelOnOtherWindowOpen(false)  // Keep popup when other windows open
            .setCancelOnWindowDeactivation(false)
            .setCancelKeyEnabled(false)    // Don't cancel on ESC
            .setMovable(false)             // Lock position

        val popup = builder.createPopup()

        // Clean up when the popup gets closed
        popup.addListener(object : JBPopupListener {
            // Handles closes that did not come from this controller's own cleanup. It records a
            // rejection if the suggestion was SHOWN and removes the gutter icon and highlights.
            override fun onClosed(event: LightweightWindowEvent) {
                // The identity check keeps a stale popup from tearing down the UI of a newer
                // suggestion.
                if (activePopup === popup) {
                    val uuid = activeSuggestion?.uuid
                    if (uuid != null && telemetryState == TelemetryState.SHOWN) {
                        telemetryService.sendRejected(uuid)
                        telemetryState = TelemetryState.REJECTED
                    }
                    hideGutterIcon()
                    lineHighlighter.hideHighlighters()
                    activePopup = null
                }
            }
        })

        return popup
    }

    /**
     * Create and show a special popup when the suggestion range is not visible.
     */
    private fun createAndShowJumpPopup() {
        // Unlike the inline popup, this one has no close listener, and its builder does not call
        // setCancelOnWindowDeactivation.
        val popupComponent = NextEditSuggestionsJumpPopupComponent(editor)

        val popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(popupComponent, null)
            .setFocusable(false)
            .setRequestFocus(false)
            .setShowBorder(false)
            .setShowShadow(true)
            .setCancelOnClickOutside(false)
            .setCancelOnOtherWindowOpen(false)
            .setCancelKeyEnabled(false)
            .setMovable(false)
            .createPopup()

        // Stored before show so closePopupsInternal and jumpToSuggestion can cancel it.
        activeJumpPopup = popup

        // Position at bottom center of the editor for visibility
        val editorComponent = editor.component
        val popupWidth = popupComponent.preferredSize.width
        // Centres horizontally: an 800 px editor with a 200 px popup gives x = 400 - 100 = 300.
        val x = (editorComponent.width / 2) - (popupWidth / 2)
        // Places the popup's top edge 60 px above the editor component's bottom edge.
        val y = editorComponent.height - 60  // 60px from bottom

        popup.show(RelativePoint(editorComponent, Point(x, y)))
    }

    /**
     * Anchors the popup just past the visible text of the suggestion's start line, not at the
     * suggestion column.
     */
    private fun calculatePopupPosition(position: LogicalPosition): Point {
        val document = editor.document
        val lineStartOffset = document.getLineStartOffset(position.line)
        val lineEndOffset = document.getLineEndOffset(position.line)
        val lineText = document.getText(TextRange(lineStartOffset, lineEndOffset))

        // Find the last meaningful character position (content end, not line end)
        val contentEndColumn = lineText.trimEnd().length

        // Use the greater of cursor position or content end to avoid weird positioning
        // when cursor is in the middle of the line
        val displayColumn = maxOf(contentEndColumn, position.column)
        // With a start column of 3 the popup goes at column 7; with a start column of 12 it goes
        // at 12, past the text.
        val displayPosition = LogicalPosition(position.line, displayColumn)

        // Convert logical position to visual position accounting for folding
        val visualPosition = editor.logicalToVisualPosition(displayPosition)
        // Going through the visual position makes folded regions above the line shift the y
        // coordinate correctly.
        val point = editor.visualPositionToXY(visualPosition)
        // Adds 10 px to the right so the popup does not touch the last character.
        point.translate(10, 0) // Small offset after content
        return point
    }

    /**
     * Show the popup relative to the IDE's top-level window when one is available,
     * converting the given position into that window's coordinate system.
     */
    private fun showPopupAtPosition(popup: JBPopup, position: RelativePoint) {
        // Without a project there is no window to anchor to, so the point is used as given.
        val project = editor.project
        if (project == null) {
            popup.show(position)
            return
        }

        // Find the IDE's top-level window to use as the coordinate system anchor
        val ideWindow: Window? = com.intellij.openapi.wm.WindowManager.getInstance().suggestParentWindow(project)
        // The point is re-expressed relative to the IDE window; the screen location is the same,
        // only the reference component changes.
        if (ideWindow != null) {
            // Use the IDE window as parent so the popup follows the IDE window (not screen-absolute)
            val convertedPoint = position.getPoint(ideWindow)
            popup.show(RelativePoint(ideWindow, convertedPoint))
        } else {
            // Fallback to standard behavior if IDE window not found
            popup.show(position)
        }
    }

    /**
     * Called each time an inline popup is shown; removing the old listener first keeps at most one
     * registered.
     */
    private fun setupScrollListener() {
        // Remove any existing listener first
        removeScrollListener()

        val listener = object : VisibleAreaListener {
            override fun visibleAreaChanged(event: VisibleAreaEvent) {
                // Every scroll or resize of the visible area recomputes the popup location or
                // dismisses the popup.
                updatePopupPosition()
            }
        }
        scrollListener = listener
        editor.scrollingModel.addVisibleAreaListener(listener)
    }

    private fun removeScrollListener() {
        // The stored reference is what lets the listener be removed; it is cleared even when none
        // was registered.
        scrollListener?.let { listener ->
            editor.scrollingModel.removeVisibleAreaListener(listener)
        }
        scrollListener = null
    }

    private fun updatePopupPosition() {
        // Exits quietly when there is no popup or suggestion, for example after a close that
        // happened before the listener was removed.
        val popup = activePopup ?: return
        val suggestion = activeSuggestion ?: return

        if (!popup.isDisposed && popup.isVisible) {
            val range = suggestion.range
            val logicalPos = LogicalPosition(range.start.line, range.start.character)

            // Validate position and visibility
            if (!isValidPosition(logicalPos) || !isPositionVisible(logicalPos)) {
                hidePopup()
                return
            }

            val newPosition = calculatePopupPosition(logicalPos)

            // Check if the new position is still inside the visible editor area
            val visibleRect = editor.contentComponent.visibleRect
            // Covers the case where the line is visible but its end is scrolled sideways out of
            // view, such as a long line in a narrow editor.
            if (newPosition.x < visibleRect.x || newPosition.x > visibleRect.x + visibleRect.width ||
                newPosition.y < visibleRect.y || newPosition.y > visibleRect.y + visibleRect.height) {
                hidePopup()
                return
            }

            // setLocation takes screen coordinates, so the content-relative point is converted
            // first.
            popup.setLocation(RelativePoint(editor.contentComponent, newPosition).screenPoint)
        }
    }

    private fun applySuggestionToEditor(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        // Document changes must happen on the EDT, so the pooled caller waits here for the edit to
        // finish.
        ApplicationManager.getApplication().invokeAndWait {
            try {
                // Runs as a write command, so the replacement is a single undoable step in the
                // editor's project.
                WriteCommandAction.runWriteCommandAction(editor.project, Runnable {
                    val document = editor.document
                    val range = suggestion.range

                    // Calculate offsets
                    val startOffset = document.getLineStartOffset(range.start.line) + range.start.character
                    val endOffset = document.getLineStartOffset(range.end.line) + range.end.character

                    // Clamp offsets to document bounds
                    val safeStartOffset = startOffset.coerceIn(0, document.textLength)
                    // The end is clamped to at least the start, so a reversed or out-of-range
                    // range becomes an insertion at the start and never a negative-length replace.
                    val safeEndOffset = endOffset.coerceIn(safeStartOffset, document.textLength)

                    // Replace the range with the suggestion text
                    document.replaceString(safeStartOffset, safeEndOffset, suggestion.text)

                    // Move caret to end of inserted text
                    val caretOffset = safeStartOffset + suggestion.text.length
                    editor.caretModel.moveToOffset(caretOffset)
                })

                // Logs only the first 50 characters of the inserted text.
                Logger.getInstance(NextEditSuggestionsController::class.java)
                    .info("Applied suggestion: ${suggestion.text.take(50)}...")
            } catch (e: Exception) {
                // Any exception from the write is logged and swallowed; scheduleNextSuggestion
                // still runs afterwards.
                Logger.getInstance(NextEditSuggestionsController::class.java)
                    .warn("Failed to apply suggestion", e)
            }
        }
    }

    /**
     * Jump to the suggestion location (used in jump mode).
     * Scrolls to place the suggestion at the CENTER of the viewport.
     */
    private fun jumpToSuggestion(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        // Close jump popup first
        activeJumpPopup?.takeIf { !it.isDisposed }?.cancel()
        // Only the jump popup is closed; activeSuggestion and telemetryState stay as they are for
        // the follow-up inline popup.
        activeJumpPopup = null

        invokeLater {
            try {
                val logicalPos = LogicalPosition(suggestion.range.start.line, suggestion.range.start.character)

                // An invalid start line leaves isJumpMode true and shows nothing, so a later
                // accept tries the jump again.
                if (isValidPosition(logicalPos)) {
                    // Move caret to suggestion location
                    editor.caretModel.moveToLogicalPosition(logicalPos)

                    // Scroll to place suggestion at CENTER of viewport
                    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)

                    // After scroll completes, show gutter icon and highlighters
                    ApplicationManager.getApplication().invokeLater {
                        // The inner invokeLater runs after the centring scroll has been queued.
                        // Clearing the flag here makes the next applySuggestion write the edit,
                        // and createAndShowPopup sends the shown telemetry.
                        isJumpMode = false
                        // Show the main popup
                        createAndShowPopup()
                        // Show gutter icon and line highlighters after jump
                        showGutterIcon(suggestion)
                        lineHighlighter.showHighlighters(suggestion)
                    }
                }
            } catch (e: Exception) {
                Logger.getInstance(NextEditSuggestionsController::class.java)
                    .warn("Failed to jump to suggestion", e)
            }
        }
    }

    private fun scheduleNextSuggestion() {
        // Runs on the EDT after the edit, using the caret offset that applySuggestionToEditor left
        // after the inserted text.
        ApplicationManager.getApplication().invokeLater {
            try {
                val manager = NextEditSuggestionsManager.getInstance()
                manager.fetchAndShowNextEditSuggestions(editor, editor.caretModel.offset)
            } catch (e: Exception) {
                Logger.getInstance(NextEditSuggestionsController::class.java)
                    .warn("Failed to fetch next suggestions", e)
            }
        }
    }

    /**
     * Send shown telemetry for the current suggestion.
     *
     * Sent when the suggestion UI is displayed, only once per suggestion.
     */
    private fun sendShownTelemetry() {
        // Runs only from NONE, so re-showing after a jump or repeated calls cannot send a second
        // shown event.
        val uuid = activeSuggestion?.uuid ?: return
        if (telemetryState == TelemetryState.NONE) {
            telemetryService.sendShown(uuid)
            telemetryState = TelemetryState.SHOWN
        }
    }

    /**
     * Send accepted telemetry for the current suggestion.
     *
     * Sent when the user accepts, only if shown telemetry was sent before.
     */
    private fun sendAcceptedTelemetry() {
        val uuid = activeSuggestion?.uuid ?: return
        // Without a prior shown event nothing is reported, so a jump-mode suggestion accepted
        // before display records no acceptance.
        if (telemetryState == TelemetryState.SHOWN) {
            telemetryService.sendAccepted(uuid)
            telemetryState = TelemetryState.ACCEPTED
        }
    }

    /**
     * Send rejected telemetry for the current suggestion.
     *
     * Sent when the user dismisses, only if shown telemetry was sent before.
     */
    private fun sendRejectedTelemetry() {
        val uuid = activeSuggestion?.uuid ?: return
        // A suggestion already rejected (for example by the popup's close listener) or accepted is
        // not rejected again.
        if (telemetryState == TelemetryState.SHOWN) {
            telemetryService.sendRejected(uuid)
            telemetryState = TelemetryState.REJECTED
        }
    }

    /**
     * Show a gutter icon at the line where the suggestion starts.
     */
    private fun showGutterIcon(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        // Remove existing gutter icon
        hideGutterIcon()

        val document = editor.document
        val startLine = suggestion.range.start.line

        // An out-of-range start line leaves no gutter icon; hideGutterIcon has already removed the
        // previous one.
        if (startLine < 0 || startLine >= document.lineCount) return

        val startOffset = document.getLineStartOffset(startLine)
        val endOffset = document.getLineEndOffset(startLine)

        val markupModel = editor.markupModel
        // The renderer receives this controller so the icon can act on the current suggestion.
        val gutterIconRenderer = NextEditSuggestionsGutterIconRenderer(editor, this)

        // The highlighter spans the whole start line and has no text attributes; it exists only to
        // carry the gutter icon.
        gutterIconHighlighter = markupModel.addRangeHighlighter(
            startOffset,
            endOffset,
            3000, // Highlighter layer
            null, // No text attributes
            HighlighterTargetArea.LINES_IN_RANGE
        ).apply {
            this.gutterIconRenderer = gutterIconRenderer
        }
    }

    private fun hideGutterIcon() {
        // Only a still-valid highlighter is removed from the markup model; the field is cleared
        // either way.
        gutterIconHighlighter?.takeIf { it.isValid }?.let {
            editor.markupModel.removeHighlighter(it)
        }
        gutterIconHighlighter = null
    }
}

package com.github.cyvotia.diff

import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class DiffBlock(
    private val project: Project,
    initialStartLine: Int,
    private val getEditor: () -> Editor,
    private val getDocument: () -> Document,
    private val getInlaysManager: () -> EditorComponentInlaysManager,
    private val getHighlightKey: () -> TextAttributesKey,
    private val onAcceptDiscard: (block: DiffBlock, accepted: Boolean, triggerCallback: Boolean) -> Unit,
    private val readOnly: Boolean = false,
) {
    // Use RangeMarker that can handle document changes with lines being added/removed
    private var positionMarker: RangeMarker? = null

    // Content storage
    val deletedLines = mutableListOf<String>()
    val addedLines = mutableListOf<String>()

    // Added line tracking
    private val addedLineHighlighters = mutableListOf<RangeHighlighter>()

    // UI Components
    private val acceptButton by lazy { DiffUiComponents.createAcceptButton(editor) { handleAcceptAction() } }
    private val discardButton by lazy { DiffUiComponents.createDiscardButton(editor) { handleDiscardAction() } }
    private var deletionInlay: Disposable? = null
    private var textArea: JTextArea? = null

    // State tracking
    private var isRendered = false
    private var mouseListener: MouseAdapter? = null
    private var areButtonsVisible = false
    private var isDisposed = false
    private var documentListener: DocumentListener? = null
    // True when the block's lines end the document, after its last line, which has no line break.
    private var endsDocument = false
    private val editor: Editor
        get() = getEditor.invoke()

    private val document: Document
        get() = getDocument.invoke()

    init {
        // A start line at or past the line count anchors the block at the end of the document.
        val initialStartOffset = if (initialStartLine < document.lineCount) {
            document.getLineStartOffset(initialStartLine)
        } else {
            document.textLength
        }


        // A zero-length marker at the start of the block's first line. Being greedy to the left
        // keeps its start in place when addNewLines inserts text exactly at this offset, so
        // startLine stays on the first added line instead of moving below the inserted text.
        positionMarker = document.createRangeMarker(initialStartOffset, initialStartOffset)


        // Set marker properties for better stability
        positionMarker?.isGreedyToLeft = true // make it stick to the left line / start of the line

    }

    val startLine: Int
        get() {
            val marker = positionMarker

            // The marker is copied to a local so it can be smart-cast. It is invalid or null after
            // dispose or after its range is destroyed.
            return if (marker != null && marker.isValid) {
                // The document is read under a read action because startLine can be read off the
                // EDT.
                runReadAction {
                    document.getLineNumber(marker.startOffset)
                }
            } else {
                logger.warn("DiffBlock: positionMarker is invalid when accessing startLine. Returning 0 as fallback.")
                0 // Fallback value
            }
        }

    /**
     * Get current range of added lines based on highlighter positions
     */
    private fun getActualAddedLinesRange(): Pair<Int, Int>? {
        // Null means no added lines are tracked. Callers then fall back to startLine.
        if (addedLineHighlighters.isEmpty()) return null

        // Filter valid highlighters
        val validHighlighters = addedLineHighlighters.filter { it.isValid }
        if (validHighlighters.isEmpty()) return null

        // Use read action to access document safely
        return runReadAction {
            try {
                // Highlighters added by the document listener are inserted by index, so list order
                // is not relied on. The min and max of their lines give the first and last
                // remaining added line, both inclusive.
                val startLine = validHighlighters.minOf {
                    document.getLineNumber(it.startOffset)  // Line number will be valid in read action
                }
                val endLine = validHighlighters.maxOf {
                    document.getLineNumber(it.startOffset)
                }
                Pair(startLine, endLine)
            } catch (e: IndexOutOfBoundsException) {
                logger.debug("Highlighter offset out of bounds when getting actual range", e)
                null
            } catch (e: IllegalStateException) {
                logger.debug("Invalid state when getting actual range", e)
                null
            }
        }
    }

    fun areButtonsVisible(): Boolean = areButtonsVisible

    /**
     * Clears all editor UI elements for this block but preserves block state
     * for potential reactivation later.
     */
    fun clearEditorUI() {
        // Listeners are removed first so that hover and document events cannot show buttons or add
        // highlighters during teardown.
        removeMouseListener()
        removeDocumentListener()
        hideButtons()
        removeInlay()
        removeGreenHighlighters()
        removeButtons()
        // Clear tracking collections but don't mark as fully disposed
        addedLineHighlighters.clear()
    }

    /**
     * Complete disposal - marks as disposed and cleans up everything.
     * Only call when certain this block won't be reactivated.
     */
    fun dispose() {
        // Setting the flag first makes already-queued EDT tasks and listener callbacks bail out.
        isDisposed = true
        clearEditorUI()

        // Safely dispose of the position marker
        positionMarker?.dispose()
        // Once the marker is null, startLine returns its fallback of 0.
        positionMarker = null
    }

    /**
     * Re-applies the editor font, with a fallback able to display the deleted text, after a scheme
     * change. Relayout is deferred to the EDT and then all inlays are refreshed.
     */
    fun refreshInlays() {
        textArea?.let { area ->
            val baseFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)
            area.font = UIUtil.getFontWithFallbackIfNeeded(baseFont, area.text)
            area.background = DiffConstants.Colors.DELETED_LINE
            SwingUtilities.invokeLater {
                area.invalidate()
                area.revalidate()
                area.repaint()
                getInlaysManager().refreshAllInlays()
            }

        }
    }

    fun deleteLineAt(line: Int) {
        deleteLinesAt(line, 1)
    }

    fun deleteLinesAt(line: Int, count: Int) {
        // Handle edge cases for line values
        if (count <= 0) return // Can't delete 0 or negative lines

        // Get the last line to delete, clamping to document bounds
        val lastLine = minOf(line + count - 1, document.lineCount - 1)
        if (line > lastLine) return // Invalid range

        // Store original content for potential undo
        for (l in line..lastLine) {
            val lineStart = document.getLineStartOffset(l)
            val lineEnd = document.getLineEndOffset(l)
            val text = document.getText(TextRange(lineStart, lineEnd))
            // The stored text keeps its trailing whitespace. revertDiff reinserts exactly
            // this text.
            deletedLines.add(text)
        }

        // Safe document modification - calculate offsets only once
        val startOffset = document.getLineStartOffset(line)
        // The +1 takes the line separator with the deleted lines. The clamp covers a last line
        // with no separator. For "a\nb" (length 3), deleting line 1 gives start 2 and end min(3 +
        // 1, 3) = 3; the separator before it stays, so the lines added in its place get none.
        val endOffset = minOf(document.getLineEndOffset(lastLine) + 1, document.textLength)
        endsDocument = document.getLineEndOffset(lastLine) == document.textLength
        document.deleteString(startOffset, endOffset)
    }

    fun addNewLine(text: String, line: Int) {
        addNewLines(listOf(text), line)
    }

    fun addNewLines(texts: List<String>, startingLine: Int) {
        if (texts.isEmpty()) return

        // Make sure document ends with a newline if needed
        if (startingLine > 0 && startingLine == document.lineCount) {
            document.insertString(document.textLength, "\n")
            endsDocument = true
        }

        // Insert all lines at once
        val offset = document.getLineStartOffset(startingLine)
        // Every text gets a trailing newline, so the line previously at startingLine moves down by
        // texts.size. For example, ["x","y"] at line 3 inserts "x\ny\n", the new lines are 3 and
        // 4, and the old line 3 becomes line 5. Lines that end the document get none after the last.
        val combinedText = texts.joinToString("\n") + if (endsDocument) "" else "\n"

        document.insertString(offset, combinedText)

        // Add highlighting to all new lines without extending beyond them
        for (i in texts.indices) {
            val lineNumber = startingLine + i
            val highlighter = editor.markupModel.addLineHighlighter(
                getHighlightKey.invoke(),
                lineNumber,
                DiffConstants.Layers.DIFF_HIGHLIGHT_LAYER
            )

            // Track the highlighter
            addedLineHighlighters.add(highlighter)
        }

        // Update the addedLines collection
        addedLines.addAll(texts)
    }

    /**
     * This is meant to run once after all add and delete calls for the block. isRendered makes
     * repeated calls no-ops.
     */
    fun onLastDiffLine() {
        // Avoid re-rendering if already done
        if (isRendered) return

        // 1. Render deleted lines if present
        if (deletedLines.isNotEmpty()) {
            // The inlay is built only when something was deleted. A pure addition shows
            // highlighters only.
            renderDeletedLinesInlay()
        }

        // 2. Add interaction elements if editable
        if (!readOnly) {
            addMouseListener()
            addDocumentListener()
            prepareButtons()
        }

        // 3. Mark as rendered
        isRendered = true
    }

    private fun removeInlay() {
        deletionInlay?.let {
            runInEdt {
                it.dispose()
            }
        }
    }

    private fun refreshEditor() {
        runInEdt {
            editor.contentComponent.revalidate()
            editor.contentComponent.repaint()
        }
    }

    fun renderDeletedLinesInlay() {
        // removeInlay disposes the previous inlay but leaves deletionInlay set. The assignment
        // below replaces it.
        removeInlay() // Always remove existing inlay first

        runInEdt {
            // textArea is created on the EDT, and startLine is read when the task runs, not when
            // it is scheduled.
            textArea = DiffUiComponents.createDeletionTextArea(
                editor,
                deletedLines.joinToString("\n")
            ).also {
                it.background = DiffConstants.Colors.DELETED_LINE
                it.isOpaque = true
            }
            deletionInlay = getInlaysManager.invoke().insert(
                startLine, textArea!!, showAbove = true
            )
        }
    }

    private fun prepareButtons() {
        if (isDisposed) return // Bail out if disposed

        runInEdt {
            // The block or editor may be disposed between scheduling and running this task.
            if (isDisposed || editor.isDisposed) return@runInEdt  // Double-check in invokeLater

            val (x, y) = getButtonsXYPositions()
            acceptButton.setBounds(
                x, y,
                minOf(acceptButton.preferredSize.width, JBUI.scale(MAX_BUTTON_WIDTH)),
                acceptButton.preferredSize.height
            )
            discardButton.setBounds(
                x + acceptButton.width + 5,
                y,
                minOf(discardButton.preferredSize.width, JBUI.scale(MAX_BUTTON_WIDTH)),
                discardButton.preferredSize.height
            )
            // Buttons are added hidden. checkHoverState shows them when the pointer is over the
            // block.
            discardButton.isVisible = false
            acceptButton.isVisible = false
            editor.contentComponent.add(acceptButton)
            editor.contentComponent.add(discardButton)
            // Z-order 0 paints the buttons above the editor's other children. Discard is set last,
            // so it ends up at index 0.
            editor.contentComponent.setComponentZOrder(acceptButton, 0)
            editor.contentComponent.setComponentZOrder(discardButton, 0)
            refreshEditor()
        }
    }

    fun showButtons() {
        if (isDisposed || areButtonsVisible || readOnly) return // Bail out if disposed

        runInEdt {
            if (isDisposed || readOnly) return@runInEdt  // Double-check in invokeLater

            discardButton.isVisible = true
            acceptButton.isVisible = true
            areButtonsVisible = true
            refreshEditor()
        }
    }

    fun hideButtons() {
        // A disposed block always runs the hide, whatever the visibility flag says.
        if (!areButtonsVisible && !isDisposed) return // Skip if already hidden and not disposed

        runInEdt {
            discardButton.isVisible = false
            acceptButton.isVisible = false
            areButtonsVisible = false
            refreshEditor()
        }
    }

    fun updateButtonPositions() {
        if (!isRendered || isDisposed) return // Don't update if not rendered or disposed

        runInEdt {
            if (isDisposed || editor.isDisposed) return@runInEdt  // Double-check in invokeLater

            val (x, y) = getButtonsXYPositions()
            val lineHeight = editor.lineHeight

            // Here the height is the editor line height, unlike prepareButtons. The preferred
            // sizes below are updated to match that height.
            acceptButton.setBounds(
                x, y,
                minOf(acceptButton.preferredSize.width, JBUI.scale(MAX_BUTTON_WIDTH)),
                lineHeight
            )
            discardButton.setBounds(
                x + acceptButton.width + 5,
                y,
                minOf(discardButton.preferredSize.width, JBUI.scale(MAX_BUTTON_WIDTH)),
                lineHeight
            )
            discardButton.preferredSize = Dimension(discardButton.preferredSize.width, lineHeight)
            acceptButton.preferredSize = Dimension(acceptButton.preferredSize.width, lineHeight)
            refreshEditor()
        }
    }

    private fun removeButtons() {
        runInEdt {
            acceptButton.isVisible = false
            discardButton.isVisible = false
            areButtonsVisible = false

            // Reading the lazy buttons here creates them if prepareButtons never ran.
            try {
                editor.contentComponent.remove(acceptButton)
                editor.contentComponent.remove(discardButton)
            } catch (e: Exception) {
                logger.warn("Unexpected error removing button components", e)
            }

            refreshEditor()
        }
    }

    private fun addMouseListener() {
        // First remove any existing listener
        removeMouseListener()

        // Create and add the listener
        mouseListener = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                if (isDisposed) return  // Early bailout if disposed
                checkHoverState(e.point)
            }

            override fun mouseExited(e: MouseEvent) {
                if (isDisposed) return  // Early bailout if disposed

                // Don't hide buttons if mouse is over a button
                if (!isMouseOverButtons(e.point)) {
                    hideButtons()
                }
            }
        }

        // One adapter is registered for both motion and click events, and removeMouseListener must
        // unregister it from both.
        editor.contentComponent.addMouseMotionListener(mouseListener)
        editor.contentComponent.addMouseListener(mouseListener)
    }

    private fun removeMouseListener() {
        mouseListener?.let {
            editor.contentComponent.removeMouseMotionListener(it)
            editor.contentComponent.removeMouseListener(it)
            mouseListener = null
        }
    }

    private fun addDocumentListener() {
        // First remove any existing listener
        removeDocumentListener()

        // Create and add the listener
        documentListener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                if (isDisposed) return  // Early bailout if disposed

                // Changes are classified only by length. A replacement of equal length is neither
                // a deletion nor an insertion and is ignored.
                val isDeletion = event.newLength < event.oldLength
                val isInsertion = event.newLength > event.oldLength

                // Handle deletion (removed lines)
                if (isDeletion) {
                    runInEdt {
                        // First check highlighters validity - this is safe to do directly
                        addedLineHighlighters.removeAll { !it.isValid }

                        if (addedLineHighlighters.isEmpty()) {
                            addedLines.clear()
                            return@runInEdt
                        }

                        val actualRange = getActualAddedLinesRange()
                        if (actualRange == null) {
                            // If all lines are deleted, clear our lists
                            addedLines.clear()
                            return@runInEdt
                        }

                        // Current number of highlighters determines the valid added lines count
                        val remainingCount = addedLineHighlighters.size

                        // If we have fewer highlighters than tracked lines, something was removed
                        if (remainingCount < addedLines.size) {
                            // Remove the excess items from the end
                            while (addedLines.size > remainingCount) {
                                addedLines.removeAt(addedLines.size - 1)
                            }
                        }

                        // Update button positions based on new valid range
                        updateButtonPositions()
                        refreshEditor()
                    }
                    // A deletion never falls through to the insertion handling below.
                    return
                }

                // Handle insertion (added lines)
                if (isInsertion) {
                    // Check if this insertion contains any newlines
                    val changeText = event.newFragment.toString()
                    // An insertion without a newline does not change which lines the block covers.
                    if (!changeText.contains('\n')) {
                        return  // Not adding any new lines
                    }

                    // Count newlines in the inserted text to track added lines accurately
                    val newLinesAdded = changeText.count { it == '\n' }
                    val changeStartLine = document.getLineNumber(event.offset)
                    val actualRange = getActualAddedLinesRange() ?: return

                    // Was the change inside our added block?
                    val isInOurBlock = changeStartLine >= actualRange.first &&
                            changeStartLine < actualRange.second

                    if (isInOurBlock) {
                        runInEdt {
                            // The insertion happened within our block - extend the green highlight
                            for (i in 0 until newLinesAdded) {
                                // The lines after the change start line are the new ones. With
                                // range (4, 6) and two newlines inserted on line 5, lines 6 and 7
                                // get highlighters.
                                val newLineNumber = changeStartLine + 1 + i

                                // Only add if within valid range
                                if (newLineNumber >= actualRange.first &&
                                    newLineNumber <= actualRange.second + newLinesAdded
                                ) {

                                    // Add highlight to the new line
                                    val highlighter = editor.markupModel.addLineHighlighter(
                                        getHighlightKey.invoke(),
                                        newLineNumber,
                                        DiffConstants.Layers.DIFF_HIGHLIGHT_LAYER
                                    )

                                    // Insert at the correct position to maintain order
                                    val insertIndex = (newLineNumber - actualRange.first).coerceIn(
                                        0, addedLineHighlighters.size
                                    )

                                    addedLineHighlighters.add(insertIndex, highlighter)
                                }
                            }

                            // Refresh UI
                            refreshEditor()
                        }
                    }
                }
            }
        }

        document.addDocumentListener(documentListener!!)
    }

    private fun removeDocumentListener() {
        documentListener?.let {
            document.removeDocumentListener(it)
            documentListener = null
        }
    }

    // 3. Hover and Button Management
    private fun checkHoverState(point: Point) {
        if (isDisposed) return

        val isOverDiffArea = isMouseOverDiffArea(point)
        val isOverButtons = isMouseOverButtons(point)
        if (!isOverDiffArea && !isOverButtons) {
            hideButtons()
        } else {
            showButtons()
        }
    }

    private fun isMouseOverDiffArea(point: Point): Boolean {
        // Check the deleted lines inlay above the start line
        if (deletedLines.isNotEmpty() && deletionInlay != null) {
            textArea?.let { area ->
                val lineY = editor.logicalPositionToXY(LogicalPosition(startLine, 0)).y
                val inlayHeight = area.preferredSize.height
                val inlayStartY = lineY - inlayHeight
                val inlayEndY = lineY

                if (point.y in inlayStartY..inlayEndY) return true
            }
        }

        // Check added lines
        for (highlighter in addedLineHighlighters) {
            if (!highlighter.isValid) continue

            try {
                val lineNumber = document.getLineNumber(highlighter.startOffset)
                val lineStartY = editor.logicalPositionToXY(LogicalPosition(lineNumber, 0)).y
                val lineEndY = lineStartY + editor.lineHeight

                // Both ends of the range are inclusive, so a pixel on the boundary between two
                // lines counts for both.
                if (point.y in lineStartY..lineEndY) return true
            } catch (e: IndexOutOfBoundsException) {
                logger.debug("Highlighter offset invalid during hover check", e)
                continue
            } catch (e: IllegalArgumentException) {
                logger.debug("Invalid line number during hover check", e)
                continue
            } catch (e: Exception) {
                logger.debug("Unexpected error checking mouse hover position", e)
                continue
            }
        }

        return false
    }

    private fun isMouseOverButtons(point: Point): Boolean {
        return (acceptButton.isVisible && acceptButton.bounds.contains(point)) ||
                (discardButton.isVisible && discardButton.bounds.contains(point))
    }

    // 4. Button Actions
    fun acceptViaShortcut() {
        handleAcceptAction(true)
    }

    fun discardViaShortcut() {
        handleDiscardAction(true)
    }

    private fun handleAcceptAction(triggerCallBacks: Boolean = true) {
        try {
            dispose()
            onAcceptDiscard(this, true, triggerCallBacks)
        } catch (e: IllegalStateException) {
            logger.warn("Illegal state during accept action", e)
            // Still dispose to clean up resources
            dispose()
        } catch (e: Exception) {
            logger.error("Unexpected error during accept action", e)
            // Still dispose to clean up resources
            dispose()
        }
    }

    fun handleDiscardAction(triggerCallBacks: Boolean = true) {
        // revertDiff must run before dispose: dispose clears addedLineHighlighters and nulls
        // positionMarker, and revertDiff needs both to find the added lines and the start line.
        try {
            revertDiff()
            dispose()
            onAcceptDiscard(this, false, triggerCallBacks)
        } catch (e: IllegalStateException) {
            logger.warn("Illegal state during discard action", e)
            // Still dispose to clean up resources
            dispose()
        } catch (e: Exception) {
            logger.error("Unexpected error during discard action", e)
            // Still dispose to clean up resources
            dispose()
        }
    }

    private fun revertDiff() {
        if (project.isDisposed) return

        // Deletion and reinsertion run as one write command, which undo treats as a single step.
        WriteCommandAction.runWriteCommandAction(project) {
            // 1. Read the current document state
            val lineCount = document.lineCount
            val actualRange = getActualAddedLinesRange()

            // Default values in case actualRange is null
            val insertionLine: Int

            // 2. First delete the added content if we have a valid range
            if (actualRange != null) {
                val (actualStartLine, actualEndLine) = actualRange

                // Guard against invalid line ranges
                if (actualStartLine >= lineCount) return@runWriteCommandAction

                // The deleted lines go back where the added lines began. When no added lines
                // remain, startLine is used instead.
                insertionLine = actualStartLine  // Use this for reinserting deleted content

                // Calculate text range to delete; lines only added after the document's last line
                // go with the separator that addNewLines put before them.
                val startOffset = document.getLineStartOffset(actualStartLine) -
                        if (endsDocument && deletedLines.isEmpty() && actualStartLine > 0) 1 else 0
                val safeEndLine = actualEndLine.coerceAtMost(lineCount - 1)

                val endOffset = if (safeEndLine < lineCount) {
                    val lineEndOffset = document.getLineEndOffset(safeEndLine)
                    // The trailing line separator is removed too, except on the document's last
                    // line, which has none.
                    if (safeEndLine < lineCount - 1) lineEndOffset + 1 else lineEndOffset
                } else document.textLength

                // Perform deletion if range is valid
                if (startOffset < endOffset && startOffset >= 0 && endOffset <= document.textLength) {
                    document.deleteString(startOffset, endOffset)
                }
            } else {
                // Fallback to original position if we can't determine actual range
                insertionLine = startLine
            }

            // 3. Then reinsert the deleted lines if any
            if (deletedLines.isNotEmpty()) {
                // Boundary check for insertion line
                val safeInsertionLine = insertionLine.coerceAtMost(document.lineCount)

                val insertOffset = if (safeInsertionLine < document.lineCount) {
                    document.getLineStartOffset(safeInsertionLine)
                } else document.textLength

                // The trailing newline pushes the line at the insertion point below the restored
                // text; restored lines that end the document get none.
                document.insertString(insertOffset, deletedLines.joinToString("\n") + if (endsDocument) "" else "\n")
            }
        }
    }

    private fun removeGreenHighlighters() {
        runInEdt {
            if (editor.isDisposed) {
                addedLineHighlighters.clear()
                return@runInEdt
            }

            // Every entry is removed from the list, including ones whose removal threw, so the
            // list ends empty. A disposed editor only clears the list.
            val iterator = addedLineHighlighters.iterator()
            while (iterator.hasNext()) {
                val highlighter = iterator.next()
                try {
                    if (highlighter.isValid) {
                        editor.markupModel.removeHighlighter(highlighter)
                    }
                } catch (e: Throwable) {
                    logger.debug("Error removing highlighter", e)
                    // Continue even if one highlighter fails
                }
                iterator.remove()
            }
        }
    }

    fun reHighlightAddedLines() {
        removeGreenHighlighters()
        runInEdt {
            for (index in addedLines.indices) {
                // The added lines are assumed to be contiguous from startLine. Lines past the
                // document end are skipped.
                val lineToHighlight = startLine + index
                if (lineToHighlight < editor.document.lineCount) {
                    val highlighter = editor.markupModel.addLineHighlighter(
                        getHighlightKey.invoke(),
                        lineToHighlight,
                        DiffConstants.Layers.DIFF_HIGHLIGHT_LAYER
                    )
                    addedLineHighlighters.add(highlighter)
                }
            }
            isRendered = true
            addMouseListener()
            addDocumentListener()
            prepareButtons()
        }
    }

    // 6. Utility Methods
    private fun getButtonsXYPositions(): Pair<Int, Int> {
        // Safe guard against disposed editor
        if (editor.isDisposed) return Pair(0, 0)
        
        val visibleArea = editor.scrollingModel.visibleArea
        val textAreaHeight = textArea?.height ?: 0
        val actualRange = getActualAddedLinesRange()

        // Use the actual range if available, otherwise fall back to stored line
        val validStartLine = actualRange?.first ?: startLine
        val validStartLineInBounds = if (validStartLine < editor.document.lineCount)
            // A start line past the document end falls back to line 0, so logicalPositionToXY gets
            // a line that exists.
            validStartLine else 0

        // Get coordinates of start of line
        val lineStartPosition = editor.logicalPositionToXY(LogicalPosition(validStartLineInBounds, 0))

        // Calculate default x position (right-aligned)
        var xPosition = visibleArea.x + visibleArea.width - minOf(
            acceptButton.preferredSize.width, JBUI.scale(
                MAX_BUTTON_WIDTH
            )
        ) - minOf(
            discardButton.preferredSize.width, JBUI.scale(
                MAX_BUTTON_WIDTH
            )
        ) - 20 // 20px padding from the right edge

        // Calculate default y position (above the diff block)
        val calculatedYPosition = lineStartPosition.y - textAreaHeight

        // If block is too close to the top of the visible area, adjust position
        val isNearTop = calculatedYPosition < visibleArea.y + editor.lineHeight * 2
        if (isNearTop) {
            // Shift buttons to the left to avoid overlapping with other UI elements
            xPosition -= JBUI.scale(DEFAULT_OFFSET_FOR_FIRST_LINE)
        }

        // Ensure buttons don't go beyond the left edge
        xPosition = maxOf(xPosition, 0)

        return Pair(xPosition, calculatedYPosition)
    }

    /**
     * Reactivate a previously cleared diff block
     */
    fun reactivate() {
        // Remove disposed state so block can be used again
        isDisposed = false

        // Skip all UI operations in read-only mode, just refresh the editor
        if (readOnly) {
            refreshEditor()
            return
        }

        // The following operations should only occur in writable mode
        addMouseListener()
        addDocumentListener()

        // Hide buttons initially
        hideButtons()

        // Force refresh
        refreshEditor()
    }

    companion object {
        private val logger = Logger.getInstance(DiffBlock::class.java)

        const val DEFAULT_OFFSET_FOR_FIRST_LINE = 200

        /**
         * The width is in unscaled pixels and is scaled with JBUI.scale wherever it is used.
         */
        const val MAX_BUTTON_WIDTH = 100
    }
}

package com.github.cyvotia.diff

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * Receives diff lines and manages the diff display.
 * Handles the streaming of diff lines to the UI.
 */
class DiffHandler(
    private val project: Project,
    private var editor: Editor,
    private val virtualFile: VirtualFile,
    private val startLine: Int,
    private val onClose: () -> Unit,
    private val onFinish: () -> Unit,
    private val firstShowDiff: Boolean = false,
    val readOnly: Boolean = false
) {
    /**
     * Streaming cursor: the document line being applied and the block that is still open at it.
     */
    private data class CurLineState(
        var index: Int,
        var highlighter: RangeHighlighter? = null,
        var diffBlock: DiffBlock? = null
    )

    private var curLine = CurLineState(startLine)
    var isRunning = false

    internal val diffBlocks = ArrayList<DiffBlock>()
    private var currentDiffBlockIndex = -1

    // --- ComponentInlays for Dynamic Background Color - start ---
    private var editorComponentInlaysManager = EditorComponentInlaysManager.from(this.editor, onlyOneInlay = false)
    /**
     * Derived from the editor, so it is recreated in updateEditor.
     */
    private var greenHighlightKey = DiffColorUtils.createNewLineAttributes(this.editor)
    // --- ComponentInlays for Dynamic Background Color - end ---

    private var editorResizeListener: ComponentAdapter? = null
    private var scrollListener: VisibleAreaListener? = null
    private var scrollDebounceTimer: javax.swing.Timer? = null

    init {
        initResizeListener()
        initScrollListener()
        // Links this handler to the editor so getHandler(editor) can find it.
        setHandler(this.editor, this)
    }

    /**
     * Gets the current diff blocks for this handler's file.
     * @return List of diff blocks in document order.
     */
    fun getDiffBlocks(): List<DiffBlock> = diffBlocks.toList()

    private fun initResizeListener() {
        // Removing first keeps repeated init calls from registering the listener twice.
        removeResizeListener()
        editorResizeListener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Phase 1: Reposition existing buttons
                diffBlocks.forEach { diffBlock ->
                    diffBlock.updateButtonPositions()
                    // Phase 2: Full inlay refresh
                    diffBlock.refreshInlays()
                }
            }
        }
        editor.component.addComponentListener(editorResizeListener)
    }

    private fun removeResizeListener() {
        editorResizeListener?.let {
            editor.component.removeComponentListener(it)
            editorResizeListener = null
        }
    }

    private fun initScrollListener() {
        // Removing first keeps repeated init calls from registering the listener twice.
        removeScrollListener()
        scrollListener = object : VisibleAreaListener {
            override fun visibleAreaChanged(e: VisibleAreaEvent) {
                // Debounce: Clear existing timer and start new one to avoid flooding with events
                scrollDebounceTimer?.stop()
                // Each scroll event restarts a 300 ms one-shot timer, so buttons move only after
                // scrolling pauses. Resizes update immediately.
                scrollDebounceTimer = javax.swing.Timer(300) {
                    diffBlocks.forEach { it.updateButtonPositions() }
                }.apply {
                    isRepeats = false
                    start()
                }
            }
        }
        scrollListener?.let { editor.scrollingModel.addVisibleAreaListener(it) }
    }

    private fun removeScrollListener() {
        // Stop and clear debounce timer
        scrollDebounceTimer?.stop()
        scrollDebounceTimer = null

        scrollListener?.let {
            editor.scrollingModel.removeVisibleAreaListener(it)
            scrollListener = null
        }
    }

    /**
     * Checks if any diff block has visible buttons for keyboard shortcut handling.
     */
    fun hasBlockWithVisibleButtons(): Boolean {
        return diffBlocks.any { it.areButtonsVisible() }
    }

    /**
     * Accepts the diff block with visible buttons.
     * Returns true if successful, false if no block with visible buttons found.
     */
    fun acceptCurrentBlock(): Boolean {
        findCurrentOrNearestBlock()?.let { block ->
            block.acceptViaShortcut()
            return true
        }
        return false
    }

    /**
     * Discards the diff block with visible buttons.
     * Returns true if successful, false if no block with visible buttons found.
     */
    fun discardCurrentBlock(): Boolean {
        findCurrentOrNearestBlock()?.let { block ->
            block.discardViaShortcut()
            return true
        }
        return false
    }

    /**
     * Finds the diff block whose buttons are currently visible.
     */
    private fun findCurrentOrNearestBlock(): DiffBlock? {
        if (diffBlocks.isEmpty()) return null

        // Return the first block with visible buttons
        return diffBlocks.firstOrNull { it.areButtonsVisible() }
    }

    fun acceptAll() {
        // acceptAll leaves the edits in the document and only tears down the diff UI, then calls
        // onClose before onFinish.
        runInEdt {
            resetState()
            onFinish()
        }
    }

    fun discardAll(triggerCallbacks: Boolean = true) {
        isRunning = false
        // Iterates a copy so the loop stays valid even if a block removes itself from diffBlocks
        // during its action.
        diffBlocks.toList().forEach {
            try {
                it.handleDiscardAction(triggerCallbacks)
            } catch (e: Exception) {}
        }

        diffBlocks.clear()
        resetState()

        // With triggerCallbacks false, onFinish is skipped, but resetState above still calls
        // onClose.
        if (triggerCallbacks) {
            onFinish()
        }
    }

    /**
     * Primary entry point for diff display.
     * Groups consecutive diff lines of the same type and applies each group to the editor.
     *
     * @param diffLines The diff lines to display.
     */
    fun streamDiffLinesToEditor(diffLines: List<DiffLine>) {
        isRunning = true
        ApplicationManager.getApplication().invokeLater {
            WriteCommandAction.runWriteCommandAction(project) {
                // Folds the stream into runs of the same type, so each run is applied in one call.
                // For example ADDED, ADDED, REMOVED, UNCHANGED, ADDED becomes (ADDED, 2),
                // (REMOVED, 1), (UNCHANGED, 1), (ADDED, 1).
                val groupedBlocks = diffLines.fold(mutableListOf<Pair<DiffLineType, MutableList<DiffLine>>>()) { acc, line ->
                    if (acc.lastOrNull()?.first == line.type) {
                        acc.last().second.add(line)
                    } else {
                        acc.add(line.type to mutableListOf(line))
                    }
                    acc
                }

                for ((type, lines) in groupedBlocks) {
                    // Checked only between runs: discardAll clears isRunning, so no further runs
                    // are applied, but a run already started completes.
                    if (!isRunning) break
                    // A failing run ends the loop, so no later run is applied at a shifted line.
                    try {
                        when (type) {
                            DiffLineType.ADDED -> handleAddedLines(lines.map { it.content })
                            DiffLineType.REMOVED -> handleRemovedLines(lines.size)
                            DiffLineType.UNCHANGED -> { lines.forEach { _ -> handleUnchangedLine() } }
                        }
                    } catch (e: Exception) { break }
                }
            }
            // Runs after the write command, and schedules its own work with invokeLater, so it
            // sees every block created above.
            handleFinishedResponse()

            // Save the file to disk when streaming completes
            if (readOnly) {
                // No-op for read-only handlers
            } else {
                // Read-only handlers never write the document back to disk.
                saveIfLocalWritable(virtualFile, FileDocumentManager.getInstance().getDocument(virtualFile))
            }
        }
    }

    /**
     * Executes the primary action (accept/discard) for a block and cleans up UI artifacts.
     * This is the core logic called by the button callbacks.
     */
    internal fun handleDiffBlockAcceptOrDiscard(diffBlock: DiffBlock, didAccept: Boolean, triggerCallbacks: Boolean = true) {
        // Removed first so the remaining list passed to persistence and the emptiness checks below
        // exclude this block.
        diffBlocks.remove(diffBlock)
        val virtualFile = getVirtualFile()

        // Update persistence
        val persistenceService = DiffPersistenceService.getInstance(project)
        if (didAccept) {
            // Accept also passes the remaining blocks. Discard passes only the handled block.
            persistenceService.updatePendingDiffAfterAccept(virtualFile.path, diffBlock, diffBlocks.toList())
        } else {
            persistenceService.updatePendingDiffAfterDiscard(virtualFile.path, diffBlock)
        }

        if (diffBlocks.isNotEmpty()) {
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffUpdated(virtualFile)
        }

        // Check if all diffs are handled to close the UI
        if (diffBlocks.isEmpty() && triggerCallbacks) {
            onClose()
            onFinish()
        }

        // Reset so the next forward navigation starts at the first block.
        currentDiffBlockIndex = -1
    }

    private fun createDiffBlock(): DiffBlock {
        val diffBlock = DiffBlock(
            project,
            curLine.index,
            { editor },
            { ApplicationManager.getApplication().runReadAction<Document> {
                // Looked up on every call. The !! throws if the file has no document.
                FileDocumentManager.getInstance().getDocument(virtualFile)!!  // Always get the file's current document
                }},
            { editorComponentInlaysManager },
            { greenHighlightKey },
            ::handleDiffBlockAcceptOrDiscard,
            readOnly
        )
        diffBlocks.add(diffBlock)
        return diffBlock
    }

    /**
     * Processes an unchanged line from the diff stream.
     */
    private fun handleUnchangedLine() {
        // An unchanged line ends the open block, so the next ADDED or REMOVED run starts a new
        // one. Adjacent REMOVED and ADDED runs share one block.
        curLine.diffBlock?.onLastDiffLine()
        curLine.diffBlock = null
        curLine.index++
    }

    /**
     * Processes added lines from the diff stream.
     * Batches the lines into a single operation.
     */
    private fun handleAddedLines(texts: List<String>) {
        if (texts.isEmpty()) return
        if (curLine.diffBlock == null) {
            curLine.diffBlock = createDiffBlock()
        }
        curLine.diffBlock?.let {
            it.addNewLines(texts, curLine.index)
        }
        // Added lines advance the cursor by their count. Removed lines do not, so a REMOVED run
        // followed by an ADDED run at index 5 (remove 2, add 3) inserts at 5 and leaves the cursor
        // at 8.
        curLine.index += texts.size
    }

    /**
     * Processes removed lines from the diff stream.
     */
    private fun handleRemovedLines(count: Int) {
        if (count <= 0) return
        if (curLine.diffBlock == null) {
            curLine.diffBlock = createDiffBlock()
        }
        curLine.diffBlock?.let {
            it.deleteLinesAt(curLine.index, count)
        }
    }

    /**
     * Runs on the EDT. Document edits stay in place; only highlighters, block UI, listeners and
     * the user-data link are cleared. Always ends with onClose.
     */
    fun resetState() {
        runInEdt {
            // Clear the editor's markup model (highlighters)
            editor.markupModel.removeAllHighlighters()
            diffBlocks.forEach { it.clearEditorUI() }

            // Remove listeners before clearing the handler
            removeResizeListener()
            removeScrollListener()

            // Clear the handler reference returned by getHandler
            editor.putUserData(DIFF_HANDLER_KEY, null)

            diffBlocks.clear()
            // The cursor returns to startLine, so a new stream applies from the same place.
            curLine = CurLineState(startLine)
            isRunning = false
            currentDiffBlockIndex = -1
            onClose()
        }
    }

    /**
     * Undo all changes in the diff.
     */
    private fun undoChanges() {
        WriteCommandAction.runWriteCommandAction(project) {
            val undoManager = UndoManager.getInstance(project)
            val virtualFile = getVirtualFile()
            val textEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile) as TextEditor
            if (undoManager.isUndoAvailable(textEditor)) {
                // Undo each change individually
                val changeCount:Int = diffBlocks.sumOf { (it.deletedLines.size + it.addedLines.size) }
                repeat(changeCount) {
                    undoManager.undo(textEditor)
                }
            }
        }
    }

    private fun getVirtualFile(): VirtualFile = virtualFile

    /**
     * Move to the first diff block in the editor.
     */
    private fun moveToFirstDiffBlock() {
        // Navigate to the first diff block
        if (diffBlocks.isNotEmpty()) {
            navigateToBlockIndex(0)
        }
    }

    /**
     * Shared method to move caret and scroll to a diff block at the given index.
     * This ensures consistent behavior between auto-navigation and button navigation.
     */
    private fun moveToBlockAtIndex(index: Int) {
        // Out-of-range indices are ignored without moving the caret.
        if (index < 0 || index >= diffBlocks.size) return

        val block = diffBlocks[index]
        // Caret move and scroll are deferred to a later UI event.
        ApplicationManager.getApplication().invokeLater {
            val pos = LogicalPosition(block.startLine, 0)
            editor.caretModel.moveToLogicalPosition(pos)
            editor.scrollingModel.scrollTo(pos, ScrollType.MAKE_VISIBLE)
        }
    }

    /**
     * Navigate to a specific diff block index and update caret position.
     * Returns true if navigation was successful, false if no diff blocks exist.
     */
    private fun navigateToBlockIndex(index: Int): Boolean {
        // Handle case where no diff blocks exist
        if (diffBlocks.isEmpty()) {
            return false
        }

        // Validate index bounds
        if (index < 0 || index >= diffBlocks.size) {
            return false
        }

        moveToBlockAtIndex(index)
        currentDiffBlockIndex = index
        return true
    }

    /**
     * Navigate to the next diff block in the editor.
     * Returns true if navigation was successful, false if no diff blocks exist.
     */
    fun navigateToNextDiffBlock(): Boolean {
        // Handle case where no diff blocks exist
        if (diffBlocks.isEmpty()) {
            return false
        }

        // Wraps from the last block to the first. With 3 blocks, index 2 goes to 0, and -1
        // (nothing selected) goes to 0.
        val nextIndex = if (currentDiffBlockIndex < 0 || currentDiffBlockIndex >= diffBlocks.size - 1) 0 else currentDiffBlockIndex + 1
        return navigateToBlockIndex(nextIndex)
    }

    /**
     * Navigate to the previous diff block in the editor.
     * Returns true if navigation was successful, false if no diff blocks exist.
     */
    fun navigateToPreviousDiffBlock(): Boolean {
        // Handle case where no diff blocks exist
        if (diffBlocks.isEmpty()) {
            return false
        }

        // Wraps backward. With 3 blocks, index 0 or -1 goes to 2.
        val prevIndex = if (currentDiffBlockIndex <= 0) diffBlocks.size - 1 else currentDiffBlockIndex - 1
        return navigateToBlockIndex(prevIndex)
    }

    /**
     * Get current diff block information (current index and total count).
     */
    fun getCurrentDiffBlockInfo(): Pair<Int, Int> {
        // Handle case where no diff blocks exist
        if (diffBlocks.isEmpty()) {
            return Pair(0, 0)
        }

        // Reports a 1-based position. Before any navigation it reports 1. For index 1 of 3 blocks
        // it gives (2, 3). With no blocks it gives (0, 0).
        val current = if (currentDiffBlockIndex >= 0) currentDiffBlockIndex + 1 else 1
        val total = diffBlocks.size
        return Pair(current, total)
    }

    /**
     * Handles the completion of a diff stream response.
     */
    private fun handleFinishedResponse() {
        ApplicationManager.getApplication().invokeLater {
            curLine.diffBlock?.onLastDiffLine()

            // Only the first display of a diff moves the caret to the first block.
            if (firstShowDiff) {
                moveToFirstDiffBlock()
            }

            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffUpdated(virtualFile)

            // Clean up progress highlighters
            cleanupProgressHighlighters()
        }
    }

    private fun cleanupProgressHighlighters() {
        curLine.highlighter?.let { editor.markupModel.removeHighlighter(it) }
    }

    /**
     * Re-renders all diff blocks from the diffBlocks list to the editor.
     * This is controlled by the caller and not triggered automatically.
     */
    fun reRenderDiffBlocks() {
        // Don't update UI if editor is already disposed
        if (editor.isDisposed) return

        runInEdt {
            // Clear the markup model (highlighters) before re-rendering
            editor.markupModel.removeAllHighlighters()

            // Iterate through all diff blocks in the list and re-render them
            diffBlocks.forEach { diffBlock ->
                // Clear old inlay components
                diffBlock.clearEditorUI()

                // 1. Re-render deleted lines inlay if they exist
                if (diffBlock.deletedLines.isNotEmpty()) {
                    diffBlock.renderDeletedLinesInlay()
                }
                // 2. Add highlighters for all added lines in the block
                diffBlock.reHighlightAddedLines()

                // 3. Re-show action buttons if not readOnly
                if (!readOnly) {
                    diffBlock.showButtons()
                }

                // 4. Reactivate the block
                diffBlock.reactivate()

                // 5. Force the editor component to recalculate layout and repaint
                editor.component.revalidate()
                editor.component.repaint()
            }
        }
    }

    /**
     * Updates the editor reference when a new editor is opened for this file.
     *
     * Moves the listeners and the handler reference from the old editor to the new one.
     */
    fun updateEditor(newEditor: Editor) {
        // Remove listeners and handler from old editor
        removeResizeListener()
        removeScrollListener()
        // Clears the link on the old editor so getHandler on it no longer returns this handler.
        editor.putUserData(DIFF_HANDLER_KEY, null)

        // Update editor reference
        editor = newEditor

        // Recreate ComponentInlaysManager for the new editor
        editorComponentInlaysManager = EditorComponentInlaysManager.from(newEditor, onlyOneInlay = false)
        // Highlight attributes are derived from the editor, so they are rebuilt for the new one.
        greenHighlightKey = DiffColorUtils.createNewLineAttributes(newEditor)

        // Re-add listeners and handler to new editor
        initResizeListener()
        initScrollListener()
        setHandler(newEditor, this)
    }

    companion object {
        private val DIFF_HANDLER_KEY = Key.create<DiffHandler>("DIFF_HANDLER_KEY")

        fun getHandler(editor: Editor): DiffHandler? = editor.getUserData(DIFF_HANDLER_KEY)
        fun setHandler(editor: Editor, handler: DiffHandler): Unit = editor.putUserData(DIFF_HANDLER_KEY, handler)
    }
}

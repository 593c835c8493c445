/*
 * Queues diff requests per file and handles them one at a time on the EDT. For each request it
 * builds a DiffHandler that streams the computed diff lines into the file's editor. Three pieces
 * of state are kept in step: the handler map, the map of original and updated content, and the
 * persisted pending diff. Every exit path clears all three, refreshes the toolbars and publishes a
 * DiffEventListener event: acceptChanges, discardChanges, the handler's own callbacks, and the
 * early returns for diffs with no changes. Editor-manager events rebind an active handler to the
 * newly selected editor and redraw its blocks.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Service for managing file diff operations; diff requests are queued and processed on the EDT.
 */
@Service(Service.Level.PROJECT)
class DiffService(private val project: Project) : Disposable {
    companion object {
        fun getInstance(project: Project): DiffService = project.service()
    }

    private val fileDocumentManager: FileDocumentManager = FileDocumentManager.getInstance()
    /**
     * A key is present only while a diff is active for that file, with at most one handler per
     * file; most public queries go through this map.
     */
    private val diffHandlers: MutableMap<VirtualFile, DiffHandler> = mutableMapOf()
    private val toolbarManager: DiffToolbarManager = DiffToolbarManager(project, this)
    private val diffPersistenceService: DiffPersistenceService = DiffPersistenceService.getInstance(project)

    /**
     * Entries are added and removed together with the matching entry in diffHandlers.
     */
    private val fileStateMap = ConcurrentHashMap<VirtualFile, FileState>()
    private val diffQueue = ConcurrentLinkedQueue<DiffRequest>()
    /**
     * True while a drain of diffQueue is scheduled or running, so only one drain loop exists at a
     * time.
     */
    private val isProcessing = AtomicBoolean(false)

    init {
        // The connection is bound to this service, so the subscription ends when the service is
        // disposed.
        project.messageBus.connect(this)
            .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    // Only files with an active diff react; the handler is rebound to the selected
                    // editor, and exceptions from a bad editor state are swallowed.
                    diffHandlers[file]?.let { handler ->
                        (source.selectedTextEditor as? EditorEx)?.takeIf { !it.isDisposed }?.let { editor ->
                            try {
                                handler.updateEditor(editor)
                                handler.reRenderDiffBlocks()
                            } catch (e: Exception) {
                                // Editor may be in an invalid state; ignore
                            }
                        }
                    }
                }

                override fun selectionChanged(event: FileEditorManagerEvent) {
                    // newFile is null when no file becomes selected, and then nothing happens.
                    event.newFile?.let { file ->
                        diffHandlers[file]?.let { handler ->
                            (event.manager.selectedTextEditor as? EditorEx)?.takeIf { !it.isDisposed }?.let { editor ->
                                try {
                                    handler.updateEditor(editor)
                                    handler.reRenderDiffBlocks()
                                } catch (e: Exception) {
                                    // Editor may be in an invalid state; ignore
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Captures the arguments of showDiff so they can be replayed in arrival order on the EDT.
     */
    private data class DiffRequest(
        val file: VirtualFile,
        val updatedContent: String,
        val originalContent: String? = null,
        val forceNewDiffView: Boolean,
        val readOnly: Boolean = false
    )

    private data class FileState(
        val originalContent: String,
        val updatedContent: String
    )

    fun showDiff(
        file: VirtualFile,
        updatedContent: String,
        originalContent: String? = null,
        forceNewDiffView: Boolean = false,
        readOnly: Boolean = false
    ): Boolean {
        /**
         * Always returns true because the work is deferred; the real outcome of showDiffInternal
         * is never returned to the caller.
         */
        val request = DiffRequest(file, updatedContent, originalContent, forceNewDiffView, readOnly)
        diffQueue.offer(request)
        processQueue()
        return true
    }

    private fun processQueue() {
        // If two threads call showDiff at once, only the one that wins the compare-and-set
        // schedules a drain; the other only enqueues, and the running loop or the recheck in
        // finally picks its request up.
        if (!isProcessing.compareAndSet(false, true)) {
            return
        }

        runInEdt {
            try {
                while (true) {
                    val request = diffQueue.poll() ?: break
                    showDiffInternal(
                        request.file,
                        request.updatedContent,
                        request.originalContent,
                        request.forceNewDiffView,
                        request.readOnly
                    )
                }
            } finally {
                // The flag is cleared before the queue is rechecked, so a request enqueued after
                // the last poll, whose caller saw the flag still set, still gets a new drain.
                isProcessing.set(false)
                if (diffQueue.isNotEmpty()) {
                    processQueue()
                }
            }
        }
    }

    private fun showDiffInternal(
        file: VirtualFile,
        updatedContent: String,
        providedOriginalContent: String? = null,
        forceNewDiffView: Boolean = false,
        readOnly: Boolean = false
    ): Boolean {
        // With a diff already open, a normal request only brings the file to front. A forced one
        // first discards the old diff without publishing a discard event.
        if (diffHandlers.containsKey(file)) {
            if (!forceNewDiffView) {
                FileEditorManager.getInstance(project).openFile(file, true)
                return true
            }
            discardChanges(file, triggerCallbacks = false)
        }

        val document = getDocumentWithReadAction(fileDocumentManager, file)
        // Original content comes from the caller, else the current document text, else an empty
        // string when no document exists.
        val originalContent = providedOriginalContent ?: document?.text ?: ""

        // Identical content creates no handler; a completion event is still published so listeners
        // are not left waiting.
        if (originalContent == updatedContent) {
            project.messageBus.syncPublisher(DiffEventListener.TOPIC)
                .onDiffCompleted(file)
            return false
        }

        val fileEditorManager = FileEditorManager.getInstance(project)
        val editor = FileUtil.getEditorForFile(project, file, fileEditorManager)

        if (editor == null) {
            project.messageBus.syncPublisher(DiffEventListener.TOPIC)
                .onDiffCompleted(file)
            return false
        }

        val diffLines = DiffLineProcessor.generateDiffLines(
            originalContent.lines(),
            updatedContent.lines()
        )

        // A diff whose lines are all unchanged is treated like identical content.
        if (DiffLineProcessor.areAllDiffLinesUnchanged(diffLines)) {
            project.messageBus.syncPublisher(DiffEventListener.TOPIC)
                .onDiffCompleted(file)
            return false
        }

        diffHandlers[file]?.let { handler ->
            handler.discardAll()
            diffHandlers.remove(file)
        }

        fileStateMap[file] = FileState(originalContent, updatedContent)

        // The first callback only drops the in-memory state and refreshes toolbars. The second
        // also removes the persisted entry and publishes onDiffCompleted.
        val diffHandler = DiffHandler(
            project,
            editor,
            file,
            0,
            {
                diffHandlers.remove(file)
                fileStateMap.remove(file)
                toolbarManager.updateToolbars()
            },
            {
                diffPersistenceService.removePendingDiff(file.path)
                project.messageBus.syncPublisher(DiffEventListener.TOPIC)
                    .onDiffCompleted(file)
                toolbarManager.updateToolbars()
            },
            forceNewDiffView,
            readOnly
        )

        // The handler is registered and persisted before streaming starts, so the toolbar refresh
        // and the queries see the new diff.
        diffHandlers[file] = diffHandler
        diffPersistenceService.savePendingDiff(file.path, originalContent, updatedContent)
        diffHandler.streamDiffLinesToEditor(diffLines)
        toolbarManager.updateToolbars()

        return true
    }

    fun acceptChanges(file: VirtualFile): Boolean {
        diffHandlers[file]?.let { handler ->
            handler.isRunning = false
            handler.acceptAll()
            diffHandlers.remove(file)
            fileStateMap.remove(file)
            toolbarManager.updateToolbars()
            diffPersistenceService.removePendingDiff(file.path)
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onChangesAccepted(file)
            return true
        }
        return false
    }

    fun discardChanges(file: VirtualFile, triggerCallbacks: Boolean = true): Boolean {
        diffHandlers[file]?.let { handler ->
            handler.isRunning = false
            // triggerCallbacks is passed to the handler and also decides whether
            // onChangesDiscarded is published; a forced replacement passes false.
            handler.discardAll(triggerCallbacks)
            diffHandlers.remove(file)
            fileStateMap.remove(file)
            toolbarManager.updateToolbars()
            diffPersistenceService.removePendingDiff(file.path)

            if (triggerCallbacks) {
                project.messageBus.syncPublisher(DiffEventListener.TOPIC)
                    .onChangesDiscarded(file)
            }
            return true
        }
        return false
    }

    /** Shows the content the agent proposed for a working set file as a pending diff. */
    fun createUpdate(file: VirtualFile, originalContent: String, updatedContent: String) =
        showDiff(file, updatedContent, originalContent)

    /** The file's update is settled in the working set: its pending diff is closed, keeping the document. */
    fun resolveUpdate(file: VirtualFile) {
        acceptChanges(file)
    }

    fun hasPendingDiff(file: VirtualFile): Boolean {
        val handler = diffHandlers[file] ?: return false
        // A read-only diff is active but not reported as pending.
        return !handler.readOnly
    }

    fun getDiffHandler(file: VirtualFile): DiffHandler? = diffHandlers[file]

    fun getDiffStats(file: VirtualFile): Pair<Int, Int>? {
        val handler = diffHandlers[file] ?: return null
        val diffBlocks = handler.diffBlocks

        // Example: two blocks adding 2 and 1 lines and deleting 3 and 0 give (3, 3).
        val additions = diffBlocks.sumOf { it.addedLines.size }
        val deletions = diffBlocks.sumOf { it.deletedLines.size }
        return additions to deletions
    }

    fun getOriginalContent(file: VirtualFile): String? {
        return fileStateMap[file]?.originalContent
    }

    private fun getDocumentWithReadAction(fileDocumentManager: FileDocumentManager, file: VirtualFile): Document? {
        // getDocument is called inside a read action so it may run off the EDT.
        return ApplicationManager.getApplication().runReadAction<Document?> {
            fileDocumentManager.getDocument(file)
        }
    }

    /**
     * Handlers are dropped without accepting or discarding them. A drain already scheduled finds
     * the queue empty and stops.
     */
    override fun dispose() {
        diffHandlers.clear()
        fileStateMap.clear()
        diffQueue.clear()
    }
}

package com.github.cyvotia.diff

import com.github.cyvotia.diff.actions.AcceptAllChangesAction
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorTabFilesManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

/**
 * Built-in diff service that shows pending file changes in diff editor tabs.
 * Uses the chain-based diff API.
 */
@Service(Service.Level.PROJECT)
class BuiltInDiffService(private val project: Project) : Disposable {

    private val documentManager = FileDocumentManager.getInstance()
    private val diffContentFactory = DiffContentFactory.getInstance()
    /**
     * Holds the baseline per file from the first showDiff until accept, discard or cleanup.
     * Repeated showDiff calls keep this original and only replace the updated text.
     */
    private val fileStateMap = ConcurrentHashMap<VirtualFile, FileState>()
    private val diffFiles = mutableMapOf<VirtualFile, VirtualFile>()
    private val documentListeners = mutableMapOf<VirtualFile, DocumentListenerPair>()

    companion object {
        fun getInstance(project: Project): BuiltInDiffService = project.service()
    }

    private data class FileState(
        val originalContent: String,
        val updatedContent: String
    )

    private data class DocumentListenerPair(
        val document: Document,
        val listener: DocumentListener
    )

    /**
     * Shows diff for a file using IntelliJ's native diff system.
     * Opens a separate diff editor tab using chain-based diff API.
     *
     * @param file The file to show diff for
     * @param updatedContent The content of the file after changes are applied.
     *   Line separators are automatically normalized to match the editor's document.
     * @param originalContent The original content of the file before changes.
     *   If null, reads from the editor document. Ignored when an original is already
     *   tracked for the file.
     * @param forceNewDiffView If true, closes any existing diff tab for the file and opens a new one.
     * @return false if the updated content equals the original, true otherwise.
     */
    fun showDiff(file: VirtualFile, updatedContent: String, originalContent: String? = null, forceNewDiffView: Boolean = false): Boolean {
        // Normalize line separators to match the editor's document (which uses \n).
        // setText() doesn't normalize this, causing phantom diffs where every line
        // appears changed if raw \r\n content is compared against \n in the editor.
        val normalizedContent = StringUtil.convertLineSeparators(updatedContent)
        val document = getDocumentWithReadAction(documentManager, file)
        // Capture the existing original content BEFORE any document mutations
        // so multi-edit sequences don't corrupt the reference.
        val existingState = fileStateMap[file]
        /**
         * The tracked original takes priority over the argument, then the document's text, then
         * "". Example: the first call reads "a" from the document and writes "b". A second call
         * proposing "c" still diffs against "a", not "b".
         */
        val baselineOriginal = existingState?.originalContent ?: originalContent ?: document?.text ?: ""

        // If the updated content is identical to the original, close any existing
        // diff editor and clean up.
        if (baselineOriginal == normalizedContent) {
            // Restores the document only when this service had rewritten it for an earlier diff.
            // Without tracked state the document was never touched.
            if (existingState != null) {
                WriteCommandAction.runWriteCommandAction(project) {
                    if (document != null && document.text != baselineOriginal) {
                        document.setText(baselineOriginal)
                    }
                }
            }
            cleanupFile(file, triggerCallbacks = false)
            // Notify listeners that no changes exist
            project.messageBus
                .syncPublisher(DiffEventListener.TOPIC)
                .onDiffCompleted(file)
            // false means no diff tab was opened or kept.
            return false
        }

        // Replace the document's in-memory content with the updated content.
        WriteCommandAction.runWriteCommandAction(project) {
            // The equality check skips setText when the document already matches, so an unchanged
            // document is not rewritten.
            if (document != null && document.text != normalizedContent) {
                document.setText(normalizedContent)
            }
        }

        saveIfLocalWritable(file, document)

        // Track state with the baseline original so further edits share the same anchor.
        fileStateMap[file] = FileState(
            originalContent = baselineOriginal,
            updatedContent = normalizedContent
        )

        val fileEditorManager = FileEditorManager.getInstance(project)
        // If a diff editor is already open for this file, reuse it unless a new view is forced.
        val existingDiffFile = diffFiles[file]
        /**
         * Reuse only if the tab is still open. After the user closes it the stale diffFiles entry
         * is ignored and replaced below. Reusing is enough because the right side tracks the live
         * document and the baseline never changes.
         */
        if (existingDiffFile != null && !forceNewDiffView) {
            val editors = fileEditorManager.getEditors(existingDiffFile)
            val existingEditor = editors.firstOrNull()
            if (existingEditor != null) {
                fileEditorManager.openFile(existingDiffFile, true)
                return true
            }
        }

        /**
         * Removes the old tab and mapping before the new chain file takes its place.
         */
        if (forceNewDiffView) {
            closeDiffEditor(file)
        }

        // Open a new diff editor tab
        val fileType = FileTypeRegistry.getInstance().getFileTypeByFile(file)
        val diffTitle = "Copilot Changes: ${file.name}"
        /**
         * The left side is a string snapshot, so it stays fixed while the document changes.
         */
        val originalDiffContent = diffContentFactory.create(project, baselineOriginal, fileType)
        /**
         * The right side is bound to the live document, so edits in the diff tab land in the file.
         * A string snapshot is used when there is no document or it is empty.
         */
        val updatedDiffContent = if (document != null && document.text.isNotEmpty()) {
            diffContentFactory.create(project, document, fileType)
        } else {
            diffContentFactory.create(project, normalizedContent, fileType)
        }
        val diffRequest = SimpleDiffRequest(
            diffTitle,
            originalDiffContent,
            updatedDiffContent,
            "Original",
            "Proposed changes"
        )
        // Show whitespace-only differences as changes.
        diffRequest.putUserData(DiffUserDataKeys.DO_NOT_IGNORE_WHITESPACES, true)
        // Offer an in-editor action to accept all changes for this file.
        val contextActions = listOf(AcceptAllChangesAction(file, this))
        diffRequest.putUserData(DiffUserDataKeys.CONTEXT_ACTIONS, contextActions)

        // Create a DiffRequestChain and wrap it in a ChainDiffVirtualFile
        val chainRequest = SimpleDiffRequestChain(diffRequest)
        val chainFile = ChainDiffVirtualFile(chainRequest, "Copilot Changes: ${file.name}")
        /**
         * From here hasPendingDiff reports true for this file.
         */
        diffFiles[file] = chainFile

        DiffEditorTabFilesManager.getInstance(project).showDiffFile(chainFile, true)

        project.messageBus
            .syncPublisher(DiffEventListener.TOPIC)
            .onDiffUpdated(file)

        return true
    }

    /**
     * Returns false when nothing is tracked. Otherwise the document is set back to the tracked
     * updated content, replacing any edits made since showDiff.
     */
    fun acceptChanges(file: VirtualFile): Boolean {
        val state = fileStateMap[file] ?: return false
        // Remove listener before modifying content to prevent it from firing for our own change
        cleanupListeners(file)
        val document = getDocumentWithReadAction(documentManager, file)

        WriteCommandAction.runWriteCommandAction(project) {
            if (document != null && document.text != state.updatedContent) {
                document.setText(state.updatedContent)
            }
        }

        // Persist the accepted content to disk.
        saveIfLocalWritable(file, document)

        // onDiffCompleted is published before onChangesAccepted.
        cleanupFile(file)
        project.messageBus
            .syncPublisher(DiffEventListener.TOPIC)
            .onChangesAccepted(file)
        return true
    }

    /**
     * Rejects changes and restores the original content.
     * @param triggerCallbacks Whether to fire the onChangesDiscarded callback. Default true; pass false to suppress.
     */
    fun discardChanges(file: VirtualFile, triggerCallbacks: Boolean = true): Boolean {
        // Always returns true. With no tracked state the content is left alone, but the tab is
        // still closed and callbacks still fire.
        val state = fileStateMap[file]
        // Remove listener before modifying content to prevent it from firing for our own change
        cleanupListeners(file)
        state?.let {
            val document = getDocumentWithReadAction(documentManager, file)

            WriteCommandAction.runWriteCommandAction(project) {
                if (document != null && document.text != it.originalContent) {
                    document.setText(it.originalContent)
                }
            }

            // Save to disk so the file no longer shows as modified
            saveIfLocalWritable(file, document)
        }

        // With triggerCallbacks false, neither onDiffCompleted nor onChangesDiscarded is
        // published.
        cleanupFile(file, triggerCallbacks)
        if (triggerCallbacks) {
            project.messageBus
                .syncPublisher(DiffEventListener.TOPIC)
                .onChangesDiscarded(file)
        }
        return true
    }

    /**
     * Based on diffFiles, which keeps an entry after the user closes the tab manually.
     */
    fun hasPendingDiff(file: VirtualFile): Boolean {
        return diffFiles.containsKey(file)
    }

    /**
     * Opens the diff editor for a file that has pending changes.
     */
    fun openDiffEditor(file: VirtualFile): Boolean {
        val diffFile = diffFiles[file] ?: return false
        val fileEditorManager = FileEditorManager.getInstance(project)
        fileEditorManager.openFile(diffFile, true)
        return true
    }

    /**
     * Null when no state is tracked for the file.
     */
    fun getDiffStats(file: VirtualFile): Pair<Int, Int>? {
        return fileStateMap[file]?.let { state ->
            DiffStatsCalculator.calculate(state.originalContent, state.updatedContent)
        }
    }

    /**
     * Returns the original file content that was captured before the diff was shown.
     */
    fun getOriginalContent(file: VirtualFile): String? {
        return fileStateMap[file]?.originalContent
    }

    private fun closeDiffEditor(file: VirtualFile) {
        val diffFile = diffFiles[file]
        if (diffFile != null) {
            val fileEditorManager = FileEditorManager.getInstance(project)
            fileEditorManager.closeFile(diffFile)
        }
        // Runs even when no tab was mapped, so the mapping is always gone afterwards.
        diffFiles.remove(file)
    }

    /**
     * Removes document listeners without modifying content.
     */
    private fun cleanupListeners(file: VirtualFile) {
        documentListeners.remove(file)?.let { (document, listener) ->
            document.removeDocumentListener(listener)
        }
    }

    /**
     * State is removed before onDiffCompleted, so listeners already see no original content for
     * the file.
     */
    private fun cleanupFile(file: VirtualFile, triggerCallbacks: Boolean = true) {
        closeDiffEditor(file)
        fileStateMap.remove(file)
        if (triggerCallbacks) {
            project.messageBus
                .syncPublisher(DiffEventListener.TOPIC)
                .onDiffCompleted(file)
        }
    }

    private fun getDocumentWithReadAction(
        fileDocumentManager: FileDocumentManager,
        file: VirtualFile
    ): Document? {
        // FileDocumentManager.getDocument needs read access, so it is wrapped in a read action.
        return application.runReadAction(Computable {
            fileDocumentManager.getDocument(file)
        })
    }

    override fun dispose() {
        // Keys are copied first because cleanupFile removes entries from diffFiles while
        // iterating. Documents are not restored and no callbacks fire during disposal.
        diffFiles.keys.toList().forEach { file ->
            cleanupListeners(file)
            cleanupFile(file, triggerCallbacks = false)
        }
        // Also drops states whose file had no diffFiles entry.
        fileStateMap.clear()
    }
}

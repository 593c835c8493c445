/*
 * Records the file text before and after each agent tool call, keyed by tool call id, so that each
 * call can show its own diff with line counts. A caller first captures or sets the before text,
 * then calls captureAndSaveSnapshot once the edit is done. That method builds a
 * ToolCallDiffSnapshot, caches it and records the resulting text for the file path, so the next
 * edit of the same file starts from that text. Three mutable maps hold this state, and clear or
 * dispose empties them together. When captured text is missing, the code falls back to whichever
 * diff service the diffMode setting selects.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.diff.DiffStatsCalculator
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.getApplication

/**
 * Manager for tool call diff snapshots
 * Handles capturing, storing, and retrieving diffs for individual tool calls
 * This enables each tool call to have its own independent diff view
 */
class ToolCallDiffManager(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(ToolCallDiffManager::class.java)

    // Store diff snapshots for each tool call by toolCallId
    private val toolCallDiffSnapshots = mutableMapOf<String, ToolCallDiffSnapshot>()
    // Store the file content before each tool call modification
    private val toolCallBeforeContent = mutableMapOf<String, String>()
    // Track the last known file content after each edit for the same file
    private val fileContentAfterEdit = mutableMapOf<String, String>()

    /**
     * Get a snapshot for a specific tool call
     */
    fun getSnapshot(toolCallId: String): ToolCallDiffSnapshot? {
        return toolCallDiffSnapshots[toolCallId]
    }

    /**
     * Check if a tool call has a before content captured
     */
    fun hasBeforeContent(toolCallId: String): Boolean {
        return toolCallBeforeContent.containsKey(toolCallId)
    }

    /**
     * Capture the file content before a tool call modifies it
     * Prefers the content recorded after the last edit of the same file, otherwise reads the file
     */
    fun captureBeforeContent(toolCallId: String, filePath: String) {
        // Reuse the content left by a previous edit of the same file
        val previousContent = fileContentAfterEdit[filePath]
        // Chaining through fileContentAfterEdit makes consecutive edits of one file diff against
        // the previous edit's result rather than the disk. For example, if edit A produced text T,
        // then edit B's before text is T.
        if (previousContent != null) {
            toolCallBeforeContent[toolCallId] = previousContent
            return
        }

        // The refresh variant is tried only when the plain lookup misses, such as for a file that
        // appeared on disk after the last VFS refresh.
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath)
            ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)

        // A missing file, a null document or a read failure all end up stored as empty text.
        // hasBeforeContent then returns true, and a later diff counts every line as added.
        val content = if (virtualFile != null) {
            try {
                // Document access needs a read action; getDocument may return null, and that null
                // ends up as empty text.
                getApplication().runReadAction(Computable {
                    FileDocumentManager.getInstance().getDocument(virtualFile)?.text
                })
            } catch (e: Exception) {
                logger.warn("Failed to read file content for $filePath: ${e.message}")
                null
            }
        } else null

        // Store the captured content, or empty content if it could not be read
        toolCallBeforeContent[toolCallId] = content ?: ""
    }

    /**
     * Set the before content directly
     */
    fun setBeforeContent(toolCallId: String, content: String) {
        // Overwrites any earlier captured value for this id; fileContentAfterEdit is left
        // unchanged.
        toolCallBeforeContent[toolCallId] = content
    }

    /**
     * Capture and save a diff snapshot after a tool call completes
     * Compares the content before this tool call with the updated content, falling back to the diff service stats
     */
    fun captureAndSaveSnapshot(
        toolCallId: String,
        filePath: String,
        inputCode: String?,
        toolName: String
    ): ToolCallDiffSnapshot? {
        // Return existing snapshot if available
        toolCallDiffSnapshots[toolCallId]?.let { return it }

        // This is a substring check, so any tool name containing create_file qualifies. Such calls
        // start from empty text and report zero deletions.
        val isCreateFile = toolName.contains("create_file")

        // Get the original content (before this tool call modified the file)
        val originalContent = toolCallBeforeContent[toolCallId]
            ?: fileContentAfterEdit[filePath]
            ?: if (isCreateFile) "" else {
                // Try to get original content from diff service as last resort
                val virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath)
                // Before text is resolved in this order: captured text for the id, then the last
                // after-edit text for the path, then empty for create_file, then the diff
                // service's original content. The last step can still yield null.
                virtualFile?.let { getOriginalContentFromDiffService(it) }
            }

        // Get the file content after the current response (use inputCode if available)
        val updatedContent = inputCode
            ?: run {
                // When inputCode is null, the current document text is read; unlike in
                // captureBeforeContent, exceptions here are not caught.
                val vf = LocalFileSystem.getInstance().findFileByPath(filePath)
                    ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)
                vf?.let {
                    getApplication().runReadAction(Computable {
                        FileDocumentManager.getInstance().getDocument(it)?.text
                    })
                }
            }

        // If we have both contents, calculate the diff
        if (originalContent != null && updatedContent != null) {
            // For create_file, deletions are forced to 0 whatever the calculator reports.
            val (added, deleted) = DiffStatsCalculator.calculateSync(originalContent, updatedContent)

            val snapshot = ToolCallDiffSnapshot(
                filePath = filePath,
                originalContent = originalContent,
                updatedContent = updatedContent,
                addedLines = added,
                deletedLines = if (isCreateFile) 0 else deleted
            )

            // Caching under the id makes repeated calls return this same snapshot. Storing the
            // updated text under the path makes it the before text for the next tool call on that
            // file.
            toolCallDiffSnapshots[toolCallId] = snapshot
            fileContentAfterEdit[filePath] = updatedContent

            return snapshot
        }

        // Fallback: try to get diff stats directly from diff service
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath)
        if (virtualFile != null) {
            val diffStats = getCurrentDiffStatsForFile(virtualFile)
            // This branch runs only when one side is missing. A snapshot is made only if the
            // service reports at least one change. Otherwise null is returned and nothing is
            // cached, so a later call tries again.
            if (diffStats != null && (diffStats.first > 0 || diffStats.second > 0)) {
                // The present side fills the missing one. For example, original null and updated
                // "x" give "x" against "x", so the stored text shows no change while the counts
                // come from the service.
                val finalUpdatedContent = updatedContent ?: originalContent ?: ""
                val finalOriginalContent = originalContent ?: finalUpdatedContent

                val snapshot = ToolCallDiffSnapshot(
                    filePath = filePath,
                    originalContent = finalOriginalContent,
                    updatedContent = finalUpdatedContent,
                    addedLines = diffStats.first,
                    deletedLines = if (isCreateFile) 0 else diffStats.second
                )

                toolCallDiffSnapshots[toolCallId] = snapshot
                fileContentAfterEdit[filePath] = finalUpdatedContent

                return snapshot
            }
        }

        return null
    }

    /**
     * Get original content from the diff service (used when we don't have captured before content)
     */
    private fun getOriginalContentFromDiffService(virtualFile: VirtualFile): String? {
        val settings = CopilotApplicationSettings.settings()
        // The when must cover every DiffMode; each branch asks a different service for the same
        // original content.
        return when (settings.diffMode) {
            DiffMode.INLINE -> {
                val diffService = DiffService.getInstance(project)
                diffService.getOriginalContent(virtualFile)
            }

            DiffMode.BUILT_IN -> {
                val builtInService = BuiltInDiffService.getInstance(project)
                builtInService.getOriginalContent(virtualFile)
            }
        }
    }

    /**
     * Get current diff stats for a file from diff service (used as fallback)
     */
    private fun getCurrentDiffStatsForFile(virtualFile: VirtualFile): Pair<Int, Int>? {
        val settings = CopilotApplicationSettings.settings()
        // Counts are returned as an (added, deleted) pair, which captureAndSaveSnapshot reads as
        // first and second.
        return when (settings.diffMode) {
            DiffMode.INLINE -> {
                val diffService = DiffService.getInstance(project)
                diffService.getDiffStats(virtualFile)
            }

            DiffMode.BUILT_IN -> {
                val builtInService = BuiltInDiffService.getInstance(project)
                builtInService.getDiffStats(virtualFile)
            }
        }
    }

    /**
     * Clear all stored snapshots
     */
    fun clear() {
        // All three maps are cleared together so that stale after-edit text cannot feed a later
        // capture.
        toolCallDiffSnapshots.clear()
        toolCallBeforeContent.clear()
        fileContentAfterEdit.clear()
    }

    override fun dispose() {
        clear()
    }
}

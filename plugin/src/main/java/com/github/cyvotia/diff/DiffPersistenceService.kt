package com.github.cyvotia.diff

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Keeps the diffs still waiting for the user's keep or undo while the IDE runs: the pending diff
 * shown in each file (by path) and the diffs each agent session made (by session and file).
 */
@Service(Service.Level.PROJECT)
class DiffPersistenceService {
    private data class StoredDiff(val originalContent: String, val updatedContent: String)

    private val pendingDiffs = LinkedHashMap<String, StoredDiff>()
    private val sessionDiffs = LinkedHashMap<Pair<String, String>, StoredDiff>()

    fun savePendingDiff(path: String, originalContent: String, updatedContent: String) =
        synchronized(this) { pendingDiffs[path] = StoredDiff(originalContent, updatedContent) }

    fun removePendingDiff(path: String) {
        synchronized(this) { pendingDiffs.remove(path) }
    }

    /** A kept block is part of the file now; once no block is left the pending diff is gone. */
    fun updatePendingDiffAfterAccept(path: String, diffBlock: DiffBlock, remainingBlocks: List<DiffBlock>) {
        if (remainingBlocks.isEmpty()) removePendingDiff(path)
    }

    /** An undone block leaves the file's original content as stored; the diff stays pending while blocks remain. */
    fun updatePendingDiffAfterDiscard(path: String, diffBlock: DiffBlock) = Unit

    /** A file is invalid when it no longer exists on disk. */
    fun isFileInvalid(path: String): Boolean = !File(path).exists()

    fun persistDiff(sessionId: String, file: VirtualFile, originalContent: String, updatedContent: String) =
        synchronized(this) { sessionDiffs[sessionId to file.url] = StoredDiff(originalContent, updatedContent) }

    fun removeDiffs(sessionId: String, file: VirtualFile) {
        synchronized(this) { sessionDiffs.remove(sessionId to file.url) }
    }

    /** Calls [onFile] for each file that has a pending diff (null when the file is gone). */
    fun restorePersistedDiffs(onFile: (VirtualFile?) -> Unit) {
        val paths = synchronized(this) { pendingDiffs.keys.toList() }
        paths.forEach { onFile(LocalFileSystem.getInstance().findFileByPath(it)) }
    }

    companion object {
        fun getInstance(project: Project): DiffPersistenceService = project.service()
    }
}

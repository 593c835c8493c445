/*
 * Exposes an IDE project's directory as a workspace. getFiles waits for git, walks the project's
 * files and keeps those that pass the exclusion filter. watchFiles subscribes once to file system
 * events and forwards create, edit, delete, copy and move events for non-directory, non-excluded
 * files (a created folder's files with it) to a FileWatcher. Both paths share one exclusion check
 * that always drops IDE files and can also drop git-ignored and IDE-ignored ones. The isWatchingFiles flag is the only mutable state.
 */
package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.FileWatcher
import com.github.cyvotia.chat.conversation.agent.workspace.Workspace
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFile
import com.github.cyvotia.platform.utils.FileEventListener
import com.github.cyvotia.platform.utils.getDir
import com.github.cyvotia.platform.utils.getFileStatusManager
import com.github.cyvotia.platform.utils.getIndex
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.isGitIgnored
import com.github.cyvotia.platform.utils.isIdeFile
import com.github.cyvotia.platform.utils.isIdeIgnored
import com.github.cyvotia.platform.utils.iterateFiles
import com.github.cyvotia.platform.utils.subscribeToFileEvents
import com.github.cyvotia.platform.utils.waitUntilGitInitialized
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Represents a project's workspace.
 */
data class ProjectWorkspace(
    private val project: Project,
) : Workspace {
    /**
     * This is evaluated at construction, so building an instance for a project whose getDir
     * returns null throws at once.
     */
    override val uri = project.getDir()!!.getUri()
    private val isWatchingFiles = AtomicBoolean(false)

    override fun getFiles(
        excludeGitignoredFiles: Boolean,
        excludeIdeIgnoredFiles: Boolean,
    ): List<WorkspaceFile> {
        // Blocks until git is initialized, so the git-ignore check below runs against initialized
        // git state.
        project.waitUntilGitInitialized()
        return ArrayList<WorkspaceFile>().apply {
            project.iterateFiles {
                if (isNotExcluded(it, excludeGitignoredFiles, excludeIdeIgnoredFiles)) {
                    add(toWorkspaceFile(it))
                }
            }
        }
    }

    override fun watchFiles(
        excludeGitignoredFiles: Boolean,
        excludeIdeIgnoredFiles: Boolean,
        fileWatcher: FileWatcher,
    ) {
        // getAndSet checks and sets in one atomic step, so concurrent calls cannot both subscribe.
        // Later calls are ignored even when they pass other flags or another FileWatcher.
        if (isWatchingFiles.getAndSet(true)) {
            return // Already watching files.
        }
        project.subscribeToFileEvents(
            object : FileEventListener() {
                override fun onCreate(event: VFileCreateEvent) {
                    // A folder found with files already in it comes as one event: its files are
                    // created with it.
                    event.file?.takeIf { it.isDirectory }?.let { dir ->
                        VfsUtilCore.iterateChildrenRecursively(dir, null) { file ->
                            ifNotExcluded(file) { fileWatcher.onFileCreated(toWorkspaceFile(it)) }
                            true
                        }
                    }
                    ifNotExcluded(event.file) {
                        fileWatcher.onFileCreated(toWorkspaceFile(it))
                    }
                }

                override fun onEdit(event: VFileContentChangeEvent) {
                    ifNotExcluded(event.file) {
                        fileWatcher.onFileChanged(toWorkspaceFile(it))
                    }
                }

                override fun onDelete(event: VFileDeleteEvent) {
                    ifNotExcluded(event.file) {
                        fileWatcher.onFileDeleted(toWorkspaceFile(it))
                    }
                }

                override fun onCopy(event: VFileCopyEvent) {
                    // findCreatedFile gives the new copy rather than the source; when it returns
                    // null, nothing is reported.
                    event.findCreatedFile()?.let {
                        ifNotExcluded(it) { file ->
                            fileWatcher.onFileCreated(toWorkspaceFile(file))
                        }
                    }
                }

                override fun onMove(event: VFileMoveEvent) {
                    fileWatcher.onFileDeleted(
                        // Delete the old file.
                        ProjectWorkspaceFile(event.oldParent.getUri() + "/" + event.file.name),
                    )
                    ifNotExcluded(event.file) {
                        fileWatcher.onFileCreated(toWorkspaceFile(it))
                    }
                }

                // Rejects null and directories first, then applies the flags captured from the
                // watchFiles call.
                private fun isNotExcluded(file: VirtualFile?) =
                    file != null &&
                        !file.isDirectory &&
                        isNotExcluded(file, excludeGitignoredFiles, excludeIdeIgnoredFiles)

                private fun ifNotExcluded(
                    file: VirtualFile?,
                    block: (VirtualFile) -> Unit,
                ) {
                    // The non-null assertion holds because isNotExcluded has already rejected
                    // null.
                    if (isNotExcluded(file)) block(file!!)
                }
            },
        )
    }

    /**
     * Check if the file is not excluded from the workspace.
     *
     * @param file The file to check.
     * @return True if the file is not excluded, false otherwise.
     */
    private fun isNotExcluded(
        file: VirtualFile,
        excludeGitignoredFiles: Boolean,
        excludeIdeIgnoredFiles: Boolean,
    ): Boolean {
        // Each check returns on its first match, and the git and index lookups run only when their
        // flag is set. With both flags false, only IDE files are dropped.
        if (file.isIdeFile()) {
            // IDE files are no part of the workspace.
            return false
        }
        if (excludeGitignoredFiles && file.isGitIgnored(project.getFileStatusManager())) {
            return false
        }
        if (excludeIdeIgnoredFiles && file.isIdeIgnored(project.getIndex())) {
            return false
        }
        return true
    }

    /**
     * Converts a file to a workspace file.
     *
     * @param file The file to convert.
     * @return The workspace file.
     */
    private fun toWorkspaceFile(file: VirtualFile): WorkspaceFile =
        ProjectWorkspaceFile(file)
}

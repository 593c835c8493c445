/*
 * Adapts an IntelliJ project to the Workspace interface, so that callers can list its files and be
 * told when files are created, changed or deleted. Listing and watching share one filter,
 * isNotExcluded, so a file that is left out of the list is also left out of the events. That
 * filter always drops IDE files and, depending on the caller's flags, also drops git-ignored or
 * IDE-ignored files. Each file that passes is wrapped as a ProjectWorkspaceFile. An atomic flag
 * makes sure the file-event subscription happens at most once per instance.
 */
package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.FileWatcher
import com.github.cyvotia.chat.conversation.agent.workspace.Workspace
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFile
import com.github.cyvotia.platform.utils.FileEventListener
import com.github.cyvotia.platform.utils.dir
import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.isGitIgnored
import com.github.cyvotia.platform.utils.isIdeFile
import com.github.cyvotia.platform.utils.isIdeIgnored
import com.github.cyvotia.platform.utils.iterateFiles
import com.github.cyvotia.platform.utils.subscribeToFileEvents
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.waitUntilGitInitialized
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicBoolean

data class ProjectWorkspace(
    private val project: Project,
) : Workspace {
    /**
     * The `!!` makes construction throw if the project has no directory, so the workspace never
     * exists without a URI.
     */
    override val uri = project.dir!!.uri

    /**
     * The first call to watchFiles sets this flag and it is never reset. Later calls therefore
     * cannot change the exclusion flags or swap in a different watcher.
     */
    private val isWatchingFiles = AtomicBoolean(false)

    override fun getFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean): List<WorkspaceFile> {
        // This runs before the files are iterated, so every isGitIgnored check in the filter
        // happens after the wait returns.
        project.waitUntilGitInitialized()
        val files = mutableListOf<WorkspaceFile>()
        project.iterateFiles { virtualFile ->
            if (virtualFile.isNotExcluded(excludeGitignoredFiles, excludeIdeIgnoredFiles)) {
                files.add(virtualFile.toWorkspaceFile())
            }
        }
        return files
    }

    override fun watchFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean, fileWatcher: FileWatcher) {
        // Subscribe to file events only once per workspace.
        if (isWatchingFiles.getAndSet(true)) return

        // getAndSet lets only one caller see false, even when several threads call at once. The
        // flags and fileWatcher from that call stay captured by this listener for every later
        // event.
        project.subscribeToFileEvents(
            object : FileEventListener {
                override fun onFileCreated(file: VirtualFile) {
                    if (file.isNotExcluded(excludeGitignoredFiles, excludeIdeIgnoredFiles)) {
                        fileWatcher.onFileCreated(file.toWorkspaceFile())
                    }
                }

                override fun onFileChanged(file: VirtualFile) {
                    if (file.isNotExcluded(excludeGitignoredFiles, excludeIdeIgnoredFiles)) {
                        fileWatcher.onFileChanged(file.toWorkspaceFile())
                    }
                }

                // Deleted files go through the same filter as created and changed files before
                // they reach the watcher.
                override fun onFileDeleted(file: VirtualFile) {
                    if (file.isNotExcluded(excludeGitignoredFiles, excludeIdeIgnoredFiles)) {
                        fileWatcher.onFileDeleted(file.toWorkspaceFile())
                    }
                }
            },
        )
    }

    /**
     * The checks run in order and the first match wins. For example, with
     * excludeGitignoredFiles=false and excludeIdeIgnoredFiles=true, a file that is git-ignored but
     * not IDE-ignored returns true, while an IDE file returns false whatever the flags are.
     */
    private fun VirtualFile.isNotExcluded(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean): Boolean {
        return when {
            isIdeFile() -> false
            excludeGitignoredFiles && isGitIgnored(project.fileStatusManager) -> false
            excludeIdeIgnoredFiles && isIdeIgnored(project.index) -> false
            else -> true
        }
    }

    private fun VirtualFile.toWorkspaceFile(): WorkspaceFile = ProjectWorkspaceFile(file = this)
}

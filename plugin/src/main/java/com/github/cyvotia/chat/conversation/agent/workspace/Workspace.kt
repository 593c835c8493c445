package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * A folder the agent works in: its files, and their changes once watched.
 */
interface Workspace {
    val uri: String

    fun getFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean): List<WorkspaceFile>

    fun watchFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean, fileWatcher: FileWatcher)
}

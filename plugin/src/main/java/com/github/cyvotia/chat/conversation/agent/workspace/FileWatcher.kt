package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * Told when a watched file is created, changed or deleted.
 */
interface FileWatcher {
    fun onFileCreated(file: WorkspaceFile)

    fun onFileChanged(file: WorkspaceFile)

    fun onFileDeleted(file: WorkspaceFile)
}

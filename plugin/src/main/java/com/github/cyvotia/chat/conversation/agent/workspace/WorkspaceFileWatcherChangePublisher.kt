package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * Sends the changes of watched files to the agent.
 */
interface WorkspaceFileWatcherChangePublisher {
    fun publishChange(event: WatchedFilesChangeEvent)
}

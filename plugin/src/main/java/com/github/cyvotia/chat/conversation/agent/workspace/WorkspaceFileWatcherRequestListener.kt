package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * Answers the agent's watched-files requests with the given function.
 */
interface WorkspaceFileWatcherRequestListener {
    fun init(getWatchedFiles: (GetWatchedFilesRequest) -> GetWatchedFilesResponse)
}

package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * Finds the workspace of a folder URI.
 */
interface WorkspaceService {
    fun getWorkspace(workspaceUri: String): Workspace?
}

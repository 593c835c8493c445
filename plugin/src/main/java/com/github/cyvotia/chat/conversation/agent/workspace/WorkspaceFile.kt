package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * A file of a [Workspace], by its URI.
 */
interface WorkspaceFile {
    val uri: String
}

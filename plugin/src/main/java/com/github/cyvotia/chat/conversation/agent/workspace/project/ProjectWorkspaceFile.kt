/*
 * Holds a workspace file by its URI; the secondary constructor takes that URI from an IDE virtual
 * file.
 */
package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFile
import com.github.cyvotia.platform.utils.getUri
import com.intellij.openapi.vfs.VirtualFile

/**
 * A file of a project's workspace.
 */
data class ProjectWorkspaceFile(
    override val uri: String,
) : WorkspaceFile {
    constructor(file: VirtualFile) : this(file.getUri())
}

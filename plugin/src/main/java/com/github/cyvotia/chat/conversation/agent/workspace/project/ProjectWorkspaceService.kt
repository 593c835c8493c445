/*
 * Finds the first open project whose directory URI exactly equals the given URI and wraps it in a
 * new ProjectWorkspace, or returns null when none matches. A project without a directory is
 * skipped, because its null URI never equals the string.
 */
package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.Workspace
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceService
import com.github.cyvotia.platform.utils.getDir
import com.github.cyvotia.platform.utils.getUri
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/**
 * Gets a project workspace.
 */
class ProjectWorkspaceService : WorkspaceService {
    override fun getWorkspace(workspaceUri: String): Workspace? =
        ProjectManager
            .getInstance()
            .openProjects
            .firstOrNull { project ->
                project.getDir()?.getUri() == workspaceUri
            }?.toWorkspace()

    /**
     * Converts a project to a workspace.
     *
     * @return The project workspace.
     */
    private fun Project.toWorkspace(): Workspace = ProjectWorkspace(this)
}

/*
 * Renders a chip for an MCP tool whose data travels as user data on a VirtualFile. The label is
 * the stored tool name, or the file name without the tool suffix when that name is absent. The
 * tooltip always starts with the tool line and adds server and description lines only when they
 * are non-blank.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

import javax.swing.Icon

class ToolReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider) {

    init {
        // The fallback keeps any server prefix: a file named "srv_fetch.tool-type" with no name
        // key shows "srv_fetch".
        val toolName = virtualFile.getUserData(MCP_TOOL_NAME_KEY)
            ?: virtualFile.name.removeSuffix(MCP_TOOL_FILE_SUFFIX)
        fileNameLabel.text = toolName

        val server = virtualFile.getUserData(MCP_TOOL_SERVER_KEY)
        val description = virtualFile.getUserData(MCP_TOOL_DESCRIPTION_KEY)
        // For example, tool "fetch", server "srv" and an empty description give two lines: "Tool:
        // fetch" and "Server: srv".
        toolTipText = buildString {
            append("Tool: ").append(toolName)
            if (!server.isNullOrBlank()) {
                append("\nServer: ").append(server)
            }
            if (!description.isNullOrBlank()) {
                append("\n").append(description)
            }
        }
    }

    // The same icon is returned whether or not isBlocked is set.
    override suspend fun iconForFile(isBlocked: Boolean): Icon = AllIcons.General.ExternalTools

    companion object {
        /**
         * ReferenceComponentFactory imports these exact instances to write the data, so reads here
         * match those writes.
         */
        const val MCP_TOOL_FILE_SUFFIX = ".tool-type"
        val MCP_TOOL_SERVER_KEY = Key.create<String>("copilot.mcpTool.server")
        val MCP_TOOL_NAME_KEY = Key.create<String>("copilot.mcpTool.name")
        val MCP_TOOL_DESCRIPTION_KEY = Key.create<String>("copilot.mcpTool.description")
    }
}

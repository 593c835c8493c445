/*
 * Shows an MCP tool as a clickable chat reference row backed by a VirtualFile whose user data
 * holds the tool's name, server and description. The factories resolve the URI and return null for
 * files that fail isMcpTool. The constructor fills the label and tooltip from that user data. A
 * click opens the file, or switches to a missing-reference view when the file is gone or cannot be
 * opened.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.context.references.components.isMcpTool
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.ui.component.update
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.MouseEvent
import javax.swing.JLabel
import com.github.cyvotia.context.references.components.ToolReferenceComponent as ContextToolReferenceComponent

/**
 * UI component for displaying an MCP tool reference in a chat message.
 *
 * Obtains MCP tool name, server, and description from the contributed VirtualFile's user data.
 */
class ToolReferenceComponent(
    private val project: Project,
    private val file: VirtualFile,
) : AbstractReferenceComponent(
    icon = AllIcons.General.ExternalTools,
    text = file.getUserData(ContextToolReferenceComponent.MCP_TOOL_NAME_KEY)
        ?: file.name.removeSuffix(".tool-type")
) {
    init {
        initialize()

        // This uses the same fallback as the label text: a file named search.tool-type shows as
        // search, and a name without that suffix is kept whole.
        val toolName = file.getUserData(ContextToolReferenceComponent.MCP_TOOL_NAME_KEY)
            ?: file.name.removeSuffix(".tool-type")
        val toolServer = file.getUserData(ContextToolReferenceComponent.MCP_TOOL_SERVER_KEY)
        val toolDescription = file.getUserData(ContextToolReferenceComponent.MCP_TOOL_DESCRIPTION_KEY)

        // A blank or absent server or description is left out. With both present, the tip reads
        // "Tool: name", then "Server: server", then the description, one per line.
        val tooltip = buildString {
            append("Tool: ")
            append(toolName)
            if (!toolServer.isNullOrBlank()) {
                appendLine()
                append("Server: ")
                append(toolServer)
            }
            if (!toolDescription.isNullOrBlank()) {
                appendLine()
                append(toolDescription)
            }
        }

        toolTipText = tooltip
    }

    override fun mouseClicked(e: MouseEvent) {
        runOnEdt {
            // Ignores the click once the project is disposed, before any file or editor lookup.
            if (project.isDisposed) return@runOnEdt

            if (!file.exists()) {
                setMissingReference()
                return@runOnEdt
            }

            // Opens the file at its start. Any Throwable while opening, including one from the !!
            // on the result, swaps the row for the missing-reference view.
            try {
                val descriptor = OpenFileDescriptor(project, file, 0, 0)
                FileEditorManager.getInstance(project).openEditor(descriptor, true)!!
            } catch (_: Throwable) {
                setMissingReference()
            }
        }
    }

    private fun setMissingReference() {
        // Replaces this row's children in place instead of removing the row from its list.
        removeAll()
        add(JLabel(AllIcons.General.Warning))
        add(JLabel("(Missing) Missing reference"))
        update()
    }

    companion object {
        /**
         * Creates a ToolReferenceComponent from a FileChatReference.
         * Returns null if the URI can't be resolved or the file is not an MCP tool.
         */
        fun from(project: Project, reference: FileChatReference): ToolReferenceComponent? {
            val file = toVirtualFileByUrlOrNull(reference.uri) ?: return null
            if (!isMcpTool(file)) return null

            return ToolReferenceComponent(project, file)
        }

        /**
         * Both overloads resolve the URI the same way and differ only in the reference type they
         * accept.
         */
        fun from(project: Project, reference: McpToolChatReference): ToolReferenceComponent? {
            val file = toVirtualFileByUrlOrNull(reference.uri) ?: return null
            if (!isMcpTool(file)) return null
            return ToolReferenceComponent(project, file)
        }
    }
}

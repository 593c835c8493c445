package com.github.cyvotia.agent.input

import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_DESCRIPTION_KEY
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_FILE_SUFFIX
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_NAME_KEY
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_SERVER_KEY
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

/**
 * One entry of the agent input's context: a file, a folder, an MCP tool, an MCP resource or a
 * selected line range. Entries are told apart by [uri].
 */
sealed class ContextItem {
    abstract val uri: String
    abstract val displayName: String

    /** The file that stands for this entry, if there is one. */
    abstract val virtualFile: VirtualFile?

    data class File(override val virtualFile: VirtualFile) : ContextItem() {
        override val uri: String get() = VirtualFileUri.from(virtualFile).uri
        override val displayName: String get() = virtualFile.name
    }

    data class Folder(override val virtualFile: VirtualFile) : ContextItem() {
        override val uri: String get() = VirtualFileUri.from(virtualFile).uri
        override val displayName: String get() = virtualFile.name
    }

    /** An MCP or built-in tool; its file is an empty in-memory "<server>_<tool>.tool-type" file. */
    data class Tool(val serverName: String, val toolName: String, val description: String?) : ContextItem() {
        override val virtualFile: VirtualFile by lazy {
            LightVirtualFile("${serverName}_${toolName}$MCP_TOOL_FILE_SUFFIX", "").apply {
                isWritable = false
                putUserData(MCP_TOOL_SERVER_KEY, serverName)
                putUserData(MCP_TOOL_NAME_KEY, toolName)
                putUserData(MCP_TOOL_DESCRIPTION_KEY, description)
            }
        }
        override val uri: String get() = VirtualFileUri.from(virtualFile).uri
        override val displayName: String get() = "${serverName}_$toolName"
    }

    /** The content of an MCP resource, read into [virtualFile]. */
    data class Resource(
        override val virtualFile: VirtualFile,
        val serverName: String,
        val resourceUri: String,
    ) : ContextItem() {
        override val uri: String get() = VirtualFileUri.from(virtualFile).uri
        override val displayName: String get() = virtualFile.name
    }

    /** Lines of a file; [startLine] and [endLine] are 1-based. */
    data class SelectionRange(val reference: FileChatReference, override val displayName: String) : ContextItem() {
        val fileUri: String get() = reference.uri
        val startLine: Int get() = (reference.range?.start?.line ?: 0) + 1
        val endLine: Int get() = (reference.range?.end?.line ?: 0) + 1
        override val uri: String get() = reference.uri
        override val virtualFile: VirtualFile? get() = null

        fun toFileChatReference(): FileChatReference = reference
    }

    companion object {
        fun from(virtualFile: VirtualFile): ContextItem =
            if (virtualFile.isDirectory) Folder(virtualFile) else File(virtualFile)

        fun tool(serverName: String, toolName: String, toolDescription: String? = null): ContextItem =
            Tool(serverName, toolName, toolDescription)

        fun resource(virtualFile: VirtualFile, serverName: String, uri: String): ContextItem =
            Resource(virtualFile, serverName, uri)
    }
}

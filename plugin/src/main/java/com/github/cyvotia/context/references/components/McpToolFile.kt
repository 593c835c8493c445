package com.github.cyvotia.context.references.components

import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_FILE_SUFFIX
import com.intellij.openapi.vfs.VirtualFile

/** True for the in-memory files that stand for an MCP or built-in tool ("<name>.tool-type"). */
fun isMcpTool(virtualFile: VirtualFile): Boolean = virtualFile.name.endsWith(MCP_TOOL_FILE_SUFFIX)

@JvmName("isMcpToolFile")
fun VirtualFile.isMcpTool(): Boolean = isMcpTool(this)

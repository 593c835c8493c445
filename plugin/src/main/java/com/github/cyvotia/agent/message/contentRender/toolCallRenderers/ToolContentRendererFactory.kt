/*
 * Chooses the details renderer for a tool call. The MCP flag is checked before the tool name.
 * list_dir and grep_search get a reference-style renderer of the matching type, and every other
 * tool gets the built-in renderer. Each renderer receives only some of the arguments: inputMessage
 * goes only to the MCP renderer, and expandableContent only to the built-in one.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.intellij.openapi.project.Project

object ToolContentRendererFactory {
    fun create(
        project: Project,
        toolName: String,
        status: ToolCallStatus,
        error: String?,
        results: List<ToolCallResultData>?,
        input: Map<String, Any?>?,
        inputMessage: String?,
        expandableContent: String?,
        isMcpTool: Boolean,
        isFileMode: Boolean,
    ): ToolContentRenderer {
        // The branches are checked in order, so an MCP tool named list_dir still gets the MCP
        // renderer.
        return when {
            isMcpTool -> McpToolRenderer(project, status, error, results, input, inputMessage)
            isListDirectoryTool(toolName) -> ReferenceStyleRenderer(
                project,
                status,
                error,
                results,
                input,
                ReferenceStyleRenderer.Type.LIST_DIR
            )

            isGrepSearchTool(toolName) -> ReferenceStyleRenderer(
                project,
                status,
                error,
                results,
                input,
                ReferenceStyleRenderer.Type.GREP_SEARCH
            )

            else -> BuiltInToolRenderer(project, status, error, results, expandableContent)
        }
    }

    /**
     * Compares the part after the last dot, so a qualified name ending in .list_dir matches. A
     * name without a dot is compared whole.
     */
    private fun isListDirectoryTool(name: String) = name.substringAfterLast(".") == "list_dir"
    private fun isGrepSearchTool(name: String) = name.substringAfterLast(".") == "grep_search"
}

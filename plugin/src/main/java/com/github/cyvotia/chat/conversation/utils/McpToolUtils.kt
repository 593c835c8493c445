package com.github.cyvotia.chat.conversation.utils

import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.settings.CopilotApplicationSettings

/**
 * The key under which a single MCP tool's approval is stored: `server::tool`, server name trimmed
 * and lower-cased like the server-level keys.
 */
fun mcpToolKey(serverName: String, toolName: String): String = "${serverName.trim().lowercase()}::${toolName.trim()}"

/**
 * Whether [request] asks to run a tool of an MCP server that the user approved in the MCP tool auto-approve dialog,
 * the whole server or the tool alone.
 */
fun isApprovedMcpToolCall(request: ToolConfirmationRequest): Boolean {
    val settings = CopilotApplicationSettings.settings()
    return MCPToolsService.getInstance().mcpTools.value.filter { server -> server.tools.any { it.name == request.name } }
        .any { settings.isMcpServerApproved(it.name) || settings.isMcpToolIndividuallyApproved(it.name, request.name) }
}

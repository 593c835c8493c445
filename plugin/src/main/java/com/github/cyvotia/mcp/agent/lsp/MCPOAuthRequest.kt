package com.github.cyvotia.mcp.agent.lsp

/**
 * Request for MCP OAuth authentication.
 *
 * @property mcpServer The name of the MCP Server.
 * @property authLabel The authentication label.
 */
data class MCPOAuthRequest(
    val mcpServer: String,
    val authLabel: String
)

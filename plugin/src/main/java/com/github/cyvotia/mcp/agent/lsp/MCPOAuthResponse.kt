package com.github.cyvotia.mcp.agent.lsp

/**
 * Response for MCP OAuth authentication.
 *
 * @property confirm True if allowed, false otherwise.
 */
data class MCPOAuthResponse(
    val confirm: Boolean
)

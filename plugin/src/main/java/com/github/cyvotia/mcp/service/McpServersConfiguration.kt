package com.github.cyvotia.mcp.service

/**
 * The MCP servers configuration as read from mcp.json: whether a usable file was found, and its text.
 */
data class McpServersConfiguration(val isValid: Boolean, val content: String)

package com.github.cyvotia.chat.conversation.utils

/**
 * The key under which a single MCP tool's approval is stored: `server::tool`, server name trimmed
 * and lower-cased like the server-level keys.
 */
fun mcpToolKey(serverName: String, toolName: String): String = "${serverName.trim().lowercase()}::${toolName.trim()}"

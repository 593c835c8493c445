package com.github.cyvotia.mcp.agent.lsp

import com.google.gson.JsonObject

/**
 * An MCP server asks the user, during a turn, for the values of a form.
 *
 * @property message What the server asks.
 * @property requestedSchema The JSON schema of the values it wants.
 */
data class MCPElicitationRequest(
    val conversationId: String,
    val turnId: String,
    val mcpServer: String,
    val message: String,
    val requestedSchema: JsonObject? = null,
) {
    /** Names the request while it waits for the user: its turn and server. */
    val identifier: String
        get() = "$conversationId/$turnId/$mcpServer"
}

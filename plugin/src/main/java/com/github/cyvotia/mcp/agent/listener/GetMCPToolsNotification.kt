package com.github.cyvotia.mcp.agent.listener

import com.github.cyvotia.mcp.McpServerWithTools
import com.google.gson.annotations.SerializedName

/** Params of "copilot/mcpTools": every MCP server of the agent with its tools. */
data class GetMCPToolsNotification(
    @SerializedName("servers") val servers: List<McpServerWithTools> = emptyList(),
)

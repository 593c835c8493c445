package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The MCP registries an organisation allows (empty when it sets none). */
data class McpRegistryAllowList(
    @SerializedName("mcpRegistries") val mcpRegistries: List<McpRegistry>,
)

package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** One page of an MCP registry listing and the cursor of the next page. */
data class McpRegistryServersResponse(
    @SerializedName("servers") val servers: List<McpRegistryServerDetail>,
    @SerializedName("metadata") val metadata: McpRegistryMetadata?,
)

package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** An MCP registry that an organisation's allowlist names, and the access it grants. */
data class McpRegistry(
    @SerializedName("url") val url: String,
    @SerializedName("registryAccess") val registryAccess: RegistryAccessType?,
)

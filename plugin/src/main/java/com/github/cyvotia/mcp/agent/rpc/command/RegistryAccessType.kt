package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** How an organisation lets its members use an MCP registry. */
enum class RegistryAccessType {
    @SerializedName("registry_only") REGISTRY_ONLY,
}

package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * One server of an MCP registry: its name, what it does, and the ways to reach it (remote endpoints) or run it
 * (packages).
 */
data class McpRegistryServerDetail(
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("version") val version: String?,
    @SerializedName("remotes") val remotes: List<McpRegistryRemote>?,
    @SerializedName("packages") val packages: List<McpRegistryPackage>?,
    @SerializedName("_meta") val meta: McpRegistryMeta?,
)

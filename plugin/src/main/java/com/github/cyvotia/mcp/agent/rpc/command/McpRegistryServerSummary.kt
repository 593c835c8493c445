/*
 * Holds one server entry from an MCP registry listing, mapped from JSON keys.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryServerSummary(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("status") val status: String?,
    @SerializedName("repository") val repository: McpRegistryRepository?,
    @SerializedName("version_detail") val versionDetail: McpRegistryVersionDetail,
)

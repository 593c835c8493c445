/*
 * Registry-assigned record holding the id, publish and update timestamps kept as unparsed strings,
 * and a latest-version flag.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryOfficial(
    @SerializedName("id")
    val id: String,
    @SerializedName("published_at")
    val publishedAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
    @SerializedName("is_latest")
    val isLatest: Boolean
)

/*
 * Holds a registry server's version metadata; the release date is kept as a raw string.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryVersionDetail(
    @SerializedName("version") val version: String,
    @SerializedName("release_date") val releaseDate: String,
    @SerializedName("is_latest") val isLatest: Boolean,
)

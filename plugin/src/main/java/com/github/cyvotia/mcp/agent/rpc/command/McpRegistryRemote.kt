/*
 * One remote endpoint of a server: its transport kind, its URL, and optional header inputs.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryRemote(
    @SerializedName("transport_type")
    val transportType: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("headers")
    val headers: List<McpRegistryKeyValueInput>?
)

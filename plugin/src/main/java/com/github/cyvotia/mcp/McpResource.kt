package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** A resource an MCP server offers. */
data class McpResource(
    @SerializedName("name") val name: String = "",
    @SerializedName("uri") val uri: String = "",
    @SerializedName("description") val description: String? = null,
)

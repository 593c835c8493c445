package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** One tool of an MCP server and whether it is turned on. */
data class McpTool(
    @SerializedName("name") val name: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("enabled") val isEnabled: Boolean = true,
)

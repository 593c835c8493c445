package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** One argument of an MCP prompt: its name, a description and whether it must be given. */
data class McpPromptArgument(
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("required") val required: Boolean = false,
)

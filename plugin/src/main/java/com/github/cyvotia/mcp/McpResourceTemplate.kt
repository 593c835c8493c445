package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** A resource template (a URI with placeholders) an MCP server offers. */
data class McpResourceTemplate(
    @SerializedName("name") val name: String = "",
    @SerializedName("uriTemplate") val uriTemplate: String = "",
    @SerializedName("description") val description: String? = null,
)

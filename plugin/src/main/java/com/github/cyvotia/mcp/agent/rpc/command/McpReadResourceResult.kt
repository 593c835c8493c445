package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The contents of an MCP resource: each entry holds either [Content.text] or base64 [Content.blob]. */
data class McpReadResourceResult(
    @SerializedName("contents") val contents: List<Content>? = null,
) {
    data class Content(
        @SerializedName("uri") val uri: String? = null,
        @SerializedName("mimeType") val mimeType: String? = null,
        @SerializedName("text") val text: String? = null,
        @SerializedName("blob") val blob: String? = null,
    )
}

package com.github.cyvotia.mcp

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** One MCP server as the agent reports it: its state, its tools, prompts and resources. */
data class McpServerWithTools(
    @SerializedName("name") val name: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("tools") val tools: List<McpTool> = emptyList(),
    @SerializedName("error") val error: String? = null,
    @SerializedName("registryInfo") val registryInfo: String? = null,
    @SerializedName("prompts") val prompts: List<JsonObject>? = null,
    @SerializedName("resources") val resources: List<McpResource>? = null,
    @SerializedName("resourceTemplates") val resourceTemplates: List<McpResourceTemplate>? = null,
    @SerializedName("authInfo") val authInfo: AuthInfo? = null,
) {
    /** The account a server that needs sign-in is signed in with. */
    data class AuthInfo(
        @SerializedName("accountName") val accountName: String = "",
        @SerializedName("isDynamic") val isDynamic: Boolean = false,
    )
}

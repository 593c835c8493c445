package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Registry input
 */
data class McpRegistryInput(
    @SerializedName("description") val description: String?,
    @SerializedName("is_required") val isRequired: Boolean?,
    @SerializedName("format") val format: String?,
    @SerializedName("value") val value: String?,
    @SerializedName("is_secret") val isSecret: Boolean?,
    @SerializedName("default") val default: String?,
    @SerializedName("choices") val choices: List<String>?
)

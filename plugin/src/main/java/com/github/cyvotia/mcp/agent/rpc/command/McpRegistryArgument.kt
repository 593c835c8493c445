package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Registry argument type
 */
data class McpRegistryArgument(
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String?,
    @SerializedName("is_required") val isRequired: Boolean?,
    @SerializedName("format") val format: String?,
    @SerializedName("value") val value: String?,
    @SerializedName("is_secret") val isSecret: Boolean?,
    @SerializedName("default") val default: String?,
    @SerializedName("choices") val choices: List<String>?,
    @SerializedName("variables") val variables: Map<String, McpRegistryInput>?,
    @SerializedName("is_repeated") val isRepeated: Boolean?,
    @SerializedName("value_hint") val valueHint: String?,
    @SerializedName("name") val name: String?
)

/*
 * Describes one installable package of a server: where it is published, its identifier and
 * version, an optional SHA-256 of its file, and its argument and environment inputs.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryPackage(
    @SerializedName("registry_type")
    val registryType: String?,
    @SerializedName("registry_base_url")
    val registryBaseUrl: String?,
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("file_sha256")
    val fileSha256: String?,
    @SerializedName("runtime_hint")
    val runtimeHint: String?,
    @SerializedName("runtime_arguments")
    val runtimeArguments: List<McpRegistryArgument>?,
    @SerializedName("package_arguments")
    val packageArguments: List<McpRegistryArgument>?,
    @SerializedName("environment_variables")
    val environmentVariables: List<McpRegistryKeyValueInput>?
)

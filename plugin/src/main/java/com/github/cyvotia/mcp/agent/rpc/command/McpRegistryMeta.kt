/*
 * Holds a server entry's namespaced registry metadata. The Gson keys keep the full reverse-domain
 * names while the Kotlin names stay short.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryMeta(
    @SerializedName("io.modelcontextprotocol.registry/publisher-provided")
    val publisherProvided: Map<String, Any?>?,
    @SerializedName("io.modelcontextprotocol.registry/official")
    val official: McpRegistryOfficial?
)

/*
 * Builds a JSON-RPC request for one registry server's detail by id, with optional base URL and
 * version, and names the method and reply type.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to get MCP server detail from registry.
 */
data class McpRegistryGetServerCommand(
    @SerializedName("id") val id: String,
    @SerializedName("baseUrl") val baseUrl: String? = null,
    @SerializedName("version") val version: String? = null
) : JsonRpcCommand<McpRegistryServerDetail> {

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * Returns the reply class, matching the JsonRpcCommand type argument.
     */
    override fun getResponseType(): Class<McpRegistryServerDetail> = McpRegistryServerDetail::class.java

    companion object {
        const val COMMAND_NAME = "mcp/registry/getServer"
    }
}

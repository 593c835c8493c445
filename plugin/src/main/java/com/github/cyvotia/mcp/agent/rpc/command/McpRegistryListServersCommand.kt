/*
 * Describes the JSON-RPC request that lists MCP registry servers, and names
 * McpRegistryServersResponse as the reply type. All three parameters default to null, and Gson by
 * default leaves null fields out of the JSON.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class McpRegistryListServersCommand(
    @SerializedName("baseUrl")
    val baseUrl: String? = null,
    @SerializedName("limit")
    val limit: Int? = null,
    @SerializedName("cursor")
    val cursor: String? = null
) : JsonRpcCommand<McpRegistryServersResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<McpRegistryServersResponse> = McpRegistryServersResponse::class.java

    companion object {
        /**
         * getCommandName returns this string as the command's name.
         */
        const val COMMAND_NAME = "mcp/registry/listServers"
    }
}

/*
 * Describes the agent request that reads one resource by server name and URI. The reply is parsed
 * into McpReadResourceResult, whose contents entries carry either text or base64 data.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Reads one resource of an MCP server through the agent. */
data class McpReadResourceCommand(
    @SerializedName("serverName") val serverName: String,
    @SerializedName("uri") val uri: String,
) : JsonRpcCommand<McpReadResourceResult> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<McpReadResourceResult> = McpReadResourceResult::class.java

    companion object {
        const val COMMAND_NAME = "mcp/readResource"
    }
}

/*
 * Describes the agent request that applies a start, stop or restart action to one named MCP
 * server. The response type is Any, so whatever the agent returns is accepted untyped.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Starts, stops or restarts one MCP server of the agent. */
data class MCPServerActionCommand(
    @SerializedName("serverName") val serverName: String,
    @SerializedName("action") val action: MCPServerAction,
) : JsonRpcCommand<Any> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Any> = Any::class.java

    companion object {
        const val COMMAND_NAME = "mcp/serverAction"
    }
}

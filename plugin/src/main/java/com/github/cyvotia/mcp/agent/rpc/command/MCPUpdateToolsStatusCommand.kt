package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Turns tools of MCP servers on or off: per server, its name and its tools with their status. */
data class MCPUpdateToolsStatusCommand(
    @SerializedName("servers") val servers: List<Map<String, Any>>,
) : JsonRpcCommand<Any> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Any> = Any::class.java

    companion object {
        const val COMMAND_NAME = "mcp/updateToolsStatus"
    }
}

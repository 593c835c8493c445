package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/** Asks the agent for the MCP registry allowlist of the signed-in user's organisations. */
class McpRegistryGetAllowListCommand : JsonRpcCommand<McpRegistryAllowList> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<McpRegistryAllowList> = McpRegistryAllowList::class.java

    companion object {
        const val COMMAND_NAME = "mcp/registry/getAllowList"
    }
}

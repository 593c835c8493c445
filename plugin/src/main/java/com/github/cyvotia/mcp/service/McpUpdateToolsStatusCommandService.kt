/*
 * Sends the agent one command that lists, for each server, every tool's name with "enabled" or
 * "disabled", then merges the same servers into the tool store. store runs only after
 * updateToolsStatus returns, so a send that throws leaves the store untouched.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.updateToolsStatus
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPUpdateToolsStatusCommand
import com.github.cyvotia.mcp.tools.service.McpToolsStoreService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/** Sends turned on/off MCP tools to the agent and keeps their statuses for the next agent start. */
@Service(Service.Level.APP)
class McpUpdateToolsStatusCommandService {
    fun sendToolStatusUpdates(servers: List<McpServerWithTools>) {
        val command = MCPUpdateToolsStatusCommand(servers.map { server ->
            mapOf(
                "name" to server.name,
                "tools" to server.tools.map { mapOf("name" to it.name, "status" to if (it.isEnabled) "enabled" else "disabled") },
            )
        })
        CopilotAgentProcessService.getInstance().updateToolsStatus(command)
        store(servers)
    }

    private fun store(servers: List<McpServerWithTools>) {
        val store = McpToolsStoreService.instance
        // Stored servers are keyed by name, and servers missing from the update are written back
        // unchanged.
        val stored = store.getServers().associateBy { it.name }.toMutableMap()
        servers.forEach { server ->
            val tools = stored[server.name]?.tools.orEmpty().associateBy { it.name } + server.tools.associateBy { it.name }
            stored[server.name] = McpServerWithTools(name = server.name, tools = tools.values.toList())
        }
        store.setServers(stored.values.toList())
    }

    companion object {
        @JvmStatic
        fun getInstance(): McpUpdateToolsStatusCommandService =
            ApplicationManager.getApplication().getService(McpUpdateToolsStatusCommandService::class.java)
    }
}

/*
 * Holds the MCP server list in a state flow. update replaces the list with what the agent reports.
 * The two status methods rewrite copies of it when the user toggles tools, and
 * getChangedToolStatuses compares it with an earlier snapshot. Every change assigns a new list, so
 * collectors of mcpTools receive it as a new value.
 */
package com.github.cyvotia.mcp.tools.service

import com.github.cyvotia.mcp.McpServerWithTools
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The MCP servers and tools the agent last reported, with the user's on/off changes applied. */
@Service(Service.Level.APP)
class MCPToolsService {
    private val servers = MutableStateFlow<List<McpServerWithTools>>(emptyList())

    val mcpTools: StateFlow<List<McpServerWithTools>> = servers.asStateFlow()

    fun update(newServers: List<McpServerWithTools>) {
        servers.value = newServers
    }

    /**
     * Only tools named toolName on servers named serverName change. With no match, the list is
     * rebuilt with the same entries.
     */
    fun updateToolStatus(serverName: String, toolName: String, isEnabled: Boolean) {
        servers.value = servers.value.map { server ->
            if (server.name != serverName) server
            else server.copy(tools = server.tools.map { if (it.name == toolName) it.copy(isEnabled = isEnabled) else it })
        }
    }

    /**
     * Sets every tool of the named server, not the server itself, to isEnabled.
     */
    fun updateServerStatus(serverName: String, isEnabled: Boolean) {
        servers.value = servers.value.map { server ->
            if (server.name != serverName) server else server.copy(tools = server.tools.map { it.copy(isEnabled = isEnabled) })
        }
    }

    /** The servers whose tools changed status since [initial], each with only its changed tools. */
    fun getChangedToolStatuses(initial: List<McpServerWithTools>): List<McpServerWithTools> {
        val before = initial.associate { server -> server.name to server.tools.associate { it.name to it.isEnabled } }
        return servers.value.mapNotNull { server ->
            val old = before[server.name] ?: return@mapNotNull null
            // A tool counts as changed only if initial had it under the same server with the other
            // value. Example: initial A{t1 on}, current A{t1 off, t3 on} gives A{t1 off}, because
            // t3 is new.
            val changed = server.tools.filter { tool -> old[tool.name]?.let { it != tool.isEnabled } ?: false }
            if (changed.isEmpty()) null else server.copy(tools = changed)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): MCPToolsService = ApplicationManager.getApplication().getService(MCPToolsService::class.java)
    }
}

/*
 * Wraps a server name and an MCPServerAction in an MCPServerActionCommand and hands it to the
 * agent process service through its serverAction extension. The class holds no fields, so each
 * call builds a fresh command.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.serverAction
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerActionCommand
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/** Asks the agent to start, stop or restart an MCP server, or to sign it out. */
@Service(Service.Level.APP)
class McpServerActionCommandService {
    fun sendServerAction(serverName: String, action: MCPServerAction) {
        CopilotAgentProcessService.getInstance().serverAction(MCPServerActionCommand(serverName, action))
    }

    /**
     * getInstance fetches the one application-level instance from the platform service container.
     */
    companion object {
        @JvmStatic
        fun getInstance(): McpServerActionCommandService =
            ApplicationManager.getApplication().getService(McpServerActionCommandService::class.java)
    }
}

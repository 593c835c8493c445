/*
 * Handles "copilot/mcpTools" notifications by parsing them into a GetMCPToolsNotification and
 * doing the follow-up work on a background task. The first notification received pushes the tool
 * statuses kept in McpToolsStoreService back out through McpUpdateToolsStatusCommandService, and
 * its server list is not applied. Every later notification passes its servers to
 * MCPToolsService.update. The isFirstNotification flag is the only state shared between these
 * calls.
 */
package com.github.cyvotia.mcp.agent.listener.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.mcp.agent.listener.GetMCPToolsNotification
import com.github.cyvotia.mcp.service.McpUpdateToolsStatusCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.service.McpToolsStoreService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement
import org.jetbrains.concurrency.runAsync

class LspGetToolsNotificationListener(
    private val log: Logger = GitHubLogger(LspGetToolsNotificationListener::class.java),
) : JsonRpcNotificationListener {
    /**
     * Starts true and is cleared inside the async task only after handleFirstNotification returns,
     * so the first notification's servers never reach MCPToolsService.update.
     */
    var isFirstNotification = true

    override fun handleMessage(name: String, message: JsonElement): Boolean {
        if (name != NOTIFICATION_NAME) {
            return false
        }

        // Returns true once the payload is parsed and the task is scheduled, and a parse failure
        // is logged and returns false. Exceptions thrown later inside the async task do not change
        // this result.
        return try {
            val notification: GetMCPToolsNotification =
                JsonRPC.parseResponse(message, GetMCPToolsNotification::class.java)

            log.debug("received MCP tools notification: $notification")

            runAsync {
                synchronized(this@LspGetToolsNotificationListener) {
                if (isFirstNotification) {
                    handleFirstNotification()
                    isFirstNotification = false
                } else {
                    val mcpToolsService = MCPToolsService.getInstance()
                    mcpToolsService.update(notification.servers)
                }
                }
            }

            true
        } catch (ex: Throwable) {
            log.warn("failed to handle MCP tools notification", ex)

            false
        }
    }

    // On the first notification, the stored tool statuses are sent instead of updating the tools.
    private fun handleFirstNotification() {
        val storedServers = McpToolsStoreService.instance.getServers()

        // When the store holds no servers, no status update is sent, but the flag is still
        // cleared.
        if (storedServers.isNotEmpty()) {
            val commandService = McpUpdateToolsStatusCommandService.getInstance()
            commandService.sendToolStatusUpdates(storedServers)
        }
    }

    companion object {
        private const val NOTIFICATION_NAME = "copilot/mcpTools"
    }
}

/*
 * Handles "copilot/mcpRuntimeLogs" notifications by parsing each one into a
 * RuntimeLogsNotification. It then publishes that notification on the application message bus
 * under McpRuntimeLogsListener.TOPIC, so every subscriber receives the runtime log entries.
 */
package com.github.cyvotia.mcp.agent.listener.lsp

import com.github.cyvotia.lang.agent.McpRuntimeLogsListener
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement
import com.intellij.openapi.application.ApplicationManager

class LspRuntimeLogsNotificationListener(
    private val log: Logger = GitHubLogger(LspRuntimeLogsNotificationListener::class.java),
) : JsonRpcNotificationListener {
    override fun handleMessage(name: String, message: JsonElement): Boolean {
        if (name != NOTIFICATION_NAME) {
            return false
        }

        try {
            val notification: RuntimeLogsNotification = JsonRPC
                .parseResponse(message, RuntimeLogsNotification::class.java)

            log.debug("runtime log: $notification")

            // syncPublisher delivers to subscribers on the calling thread, so they all run before
            // handleMessage returns.
            ApplicationManager
                .getApplication()
                .messageBus
                .syncPublisher(McpRuntimeLogsListener.TOPIC)
                .onReceivedRuntimeLogs(notification)
        } catch (ex: Throwable) {
            log.warn("failed to handle runtime log notification", ex)
        }

        // Any message with this name counts as handled, even when parsing or publishing failed and
        // only a warning was logged.
        return true
    }

    companion object {
        private const val NOTIFICATION_NAME = "copilot/mcpRuntimeLogs"
    }
}

package com.github.cyvotia.lang.agent

import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification
import com.intellij.util.messages.Topic

/** Receives the log lines of the MCP servers the agent runs. */
interface McpRuntimeLogsListener {
    fun onReceivedRuntimeLogs(notification: RuntimeLogsNotification)

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<McpRuntimeLogsListener> = Topic.create("copilot.mcpRuntimeLogs", McpRuntimeLogsListener::class.java)
    }
}

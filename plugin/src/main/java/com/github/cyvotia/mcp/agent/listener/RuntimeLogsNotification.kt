package com.github.cyvotia.mcp.agent.listener

import com.google.gson.annotations.SerializedName

/** Params of "copilot/mcpRuntimeLogs": one log line of an MCP server the agent runs. */
data class RuntimeLogsNotification(
    @SerializedName("server") val server: String = "",
    @SerializedName("level") val level: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("time") val time: String = "",
)

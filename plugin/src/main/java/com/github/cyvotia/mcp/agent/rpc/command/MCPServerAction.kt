/*
 * Lists server lifecycle actions that Gson writes and reads by their lowercase names.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Server lifecycle actions.
 */
enum class MCPServerAction {
    @SerializedName("start") START,
    @SerializedName("stop") STOP,
    @SerializedName("restart") RESTART,
    @SerializedName("logout") LOGOUT,
    @SerializedName("clear_oauth") CLEAR_OAUTH
}

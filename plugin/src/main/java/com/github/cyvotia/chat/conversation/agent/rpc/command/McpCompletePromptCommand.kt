/*
 * A JSON-RPC request that carries the server, prompt and argument names, the text typed so far and
 * any arguments already filled in; Gson writes each under its SerializedName.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks an MCP server, through the agent, for completions of one prompt argument. */
data class McpCompletePromptCommand(
    @SerializedName("serverName") val serverName: String,
    @SerializedName("promptName") val promptName: String,
    @SerializedName("argumentName") val argumentName: String,
    @SerializedName("currentValue") val currentValue: String,
    @SerializedName("resolvedArguments") val resolvedArguments: Map<String, String> = emptyMap(),
) : JsonRpcCommand<Array<String>> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * Gson decodes the reply as a String array, one entry per suggested value for the argument.
     */
    override fun getResponseType(): Class<Array<String>> = Array<String>::class.java

    companion object {
        const val COMMAND_NAME = "mcp/completePrompt"
    }
}

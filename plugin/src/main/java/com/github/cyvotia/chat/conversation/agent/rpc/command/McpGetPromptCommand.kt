package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks an MCP server, through the agent, for the messages of one of its prompts with the given arguments. */
data class McpGetPromptCommand(
    @SerializedName("serverName") val serverName: String,
    @SerializedName("promptName") val promptName: String,
    @SerializedName("arguments") val arguments: Map<String, String> = emptyMap(),
) : JsonRpcCommand<Array<McpPromptMessage>> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Array<McpPromptMessage>> = Array<McpPromptMessage>::class.java

    companion object {
        const val COMMAND_NAME = "mcp/getPrompt"
    }
}

package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks the agent for the chat modes (built-in modes and custom agents) of the workspace folders. */
data class ConversationModesCommand(
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder>,
) : JsonRpcCommand<Array<ChatMode>> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Array<ChatMode>> = Array<ChatMode>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/modes"
    }
}

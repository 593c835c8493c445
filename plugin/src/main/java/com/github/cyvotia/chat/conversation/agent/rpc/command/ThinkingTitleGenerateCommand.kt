package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks the agent for a short title of a turn's thinking text; answers the title. */
data class ThinkingTitleGenerateCommand(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("turnId") val turnId: String,
    @SerializedName("thinking") val thinking: String,
) : JsonRpcCommand<String> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/generateThinkingTitle"
    }
}

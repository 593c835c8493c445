package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks the agent to summarise the earlier turns of a conversation so that it fits the model again. */
data class ConversationCompressCommand(
    @SerializedName("conversationId") val conversationId: String,
) : JsonRpcCommand<ConversationCompressResult> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<ConversationCompressResult> = ConversationCompressResult::class.java

    companion object {
        const val COMMAND_NAME = "conversation/compress"
    }
}

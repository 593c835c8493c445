/*
 * Defines the JSON-RPC request that sends a message into a conversation. The command name and
 * response class say where the request goes and how its reply is decoded.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Each instance built without a token gets a new random token with the WDT- prefix.
 */
data class ConversationTurnCommand(
    @SerializedName("message")
    val message: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken()
) : JsonRpcCommand<ConversationTurnCommandResponse> {
    companion object {
        const val COMMAND_NAME = "conversation/turn"
    }

    override fun getCommandName(): String =
        COMMAND_NAME
    override fun getResponseType(): Class<ConversationTurnCommandResponse> =
        ConversationTurnCommandResponse::class.java

}

/*
 * Builds the JSON-RPC request that starts a conversation. Gson writes the turns, work-done token
 * and capabilities under their annotated names. getCommandName and getResponseType give the
 * executor the method to call and the class for the reply.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Request for ConversationCreate RPC methods.
 */
data class ConversationCreateCommand(
    @SerializedName("turns")
    val turns: List<Turn>,
    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),
    @SerializedName("capabilities")
    val capabilities: Capabilities = Capabilities(),
) : JsonRpcCommand<ConversationCreateCommandResponse> {
    override fun getCommandName(): String {
        return COMMAND_NAME
    }

    /**
     * The reply is decoded into this class, which holds the new conversation and turn identifiers.
     */
    override fun getResponseType(): Class<ConversationCreateCommandResponse> {
        return ConversationCreateCommandResponse::class.java
    }

    companion object {
        const val COMMAND_NAME = "conversation/create"

        /**
         * Wraps the message in a single Turn via Turns. The token has no default here, unlike in
         * the constructor, so the caller must always supply it.
         */
        fun forMessage(
            message: String,
            workDoneToken: String,
            capabilities: Capabilities = Capabilities(),
        ): ConversationCreateCommand {
            return ConversationCreateCommand(
                turns = Turns(Turn(message)),
                workDoneToken = workDoneToken,
                capabilities = capabilities,
            )
        }
    }
}

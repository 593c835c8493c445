/*
 * Defines the JSON-RPC request that starts a conversation: Gson writes each field under its
 * annotated key, getCommandName selects conversation/create, and getResponseType tells the caller
 * how to decode the reply.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.Turns
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Only turns is required; the other fields default to a new workDoneToken() value, default
 * Capabilities, no references and no document.
 */
data class ConversationCreateCommand(
    @SerializedName("turns")
    val turns: List<Turn>,
    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),
    @SerializedName("capabilities")
    val capabilities: Capabilities = Capabilities(),
    @SerializedName("references")
    val references: List<Reference> = emptyList(),
    @SerializedName("doc")
    val doc: Document? = null
) : JsonRpcCommand<ConversationCreateCommandResponse> {

    override fun getCommandName(): String = COMMAND_NAME
    /**
     * The reply carries a conversationId and a turnId.
     */
    override fun getResponseType(): Class<ConversationCreateCommandResponse> =
        ConversationCreateCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "conversation/create"

        /**
         * Here the token has no default, so callers must supply one; the message becomes a single
         * Turn wrapped by Turns.
         */
        fun forMessage(
            message: String,
            workDoneToken: String,
            capabilities: Capabilities = Capabilities(),
            references: List<Reference> = emptyList(),
            doc: Document? = null
        ) = ConversationCreateCommand(
            Turns(Turn(message)),
            workDoneToken,
            capabilities,
            references,
            doc
        )
    }
}

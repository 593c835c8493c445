/*
 * Describes a JSON-RPC request that sends a user message into the conversation named by
 * conversationId. Gson writes each property under its @SerializedName key. getResponseType tells
 * the caller to parse the reply into ConversationTurnCommandResponse. Optional fields that are
 * left out become null or an empty list.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationTurnCommand(
    @SerializedName("message") val message: String,
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("workDoneToken") val workDoneToken: String = workDoneToken(),
    @SerializedName("followUp") val followUp: PartialFollowUp? = null,
    @SerializedName("references") val references: List<Reference> = emptyList(),
    @SerializedName("doc") val doc: Document? = null,
    @SerializedName("workspaceFolder") val workspaceFolder: String? = null,
) : JsonRpcCommand<ConversationTurnCommandResponse> {
    override fun getCommandName() = COMMAND_NAME
    override fun getResponseType() = ConversationTurnCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "conversation/turn"
    }
}

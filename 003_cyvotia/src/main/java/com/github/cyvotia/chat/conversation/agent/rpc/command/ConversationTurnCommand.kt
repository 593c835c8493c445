/*
 * Describes the request that adds a message to an existing conversation, with each property sent
 * under its annotated Gson name. It names ConversationTurnCommandResponse as its reply type.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Only message and conversationId are required; conversationId matches the field of that name in
 * ConversationCreateCommandResponse. Each instance built without a token calls workDoneToken()
 * again, and references default to an empty list rather than null.
 */
data class ConversationTurnCommand(

    @SerializedName("message")
    val message: String,

    @SerializedName("conversationId")
    val conversationId: String,

    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),

    @SerializedName("followUp")
    val followUp: PartialFollowUp? = null,

    @SerializedName("references")
    val references: List<Reference> = emptyList(),

    @SerializedName("doc")
    val doc: Document? = null,

    @SerializedName("ignoredSkills")
    val ignoredSkills: List<String>? = null,

    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null,

    @SerializedName("confirmationResponse")
    val confirmationResponse: ConfirmationResponse? = null,

    @SerializedName("model")
    val model: String? = null,

    ) : JsonRpcCommand<ConversationTurnCommandResponse> {

    companion object {
        const val COMMAND_NAME = "conversation/turn"
    }

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * Must stay in step with the JsonRpcCommand type argument above.
     */
    override fun getResponseType(): Class<ConversationTurnCommandResponse> = ConversationTurnCommandResponse::class.java
}

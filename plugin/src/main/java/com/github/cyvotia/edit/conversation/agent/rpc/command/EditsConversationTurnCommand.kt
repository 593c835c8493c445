/*
 * Describes the JSON-RPC request that sends one user message into an existing edits conversation.
 * The conversation is named by the editsConversationId from the create response, and the reply is
 * parsed as EditsConversationTurnCommandResponse.
 */
package com.github.cyvotia.edit.conversation.agent.rpc.command

import com.github.cyvotia.edit.conversation.agent.rpc.FileInWorkingSet
import com.github.cyvotia.edit.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class EditsConversationTurnCommand(

    @SerializedName("message")
    val message: String,

    @SerializedName("editsConversationId")
    val editsConversationId: String,

    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),

    @SerializedName("workingSet")
    val workingSet: List<FileInWorkingSet> = listOf(),

    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null

): JsonRpcCommand<EditsConversationTurnCommandResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<EditsConversationTurnCommandResponse> = EditsConversationTurnCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "editsConversation/turn"
    }
}

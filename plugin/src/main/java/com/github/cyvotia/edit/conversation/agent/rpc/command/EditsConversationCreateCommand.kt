/*
 * Describes the JSON-RPC request that opens an edits conversation. Gson writes each field under
 * its SerializedName key. getResponseType tells the caller to parse the reply as
 * EditsConversationCreateCommandResponse, whose ids later turn and destroy commands refer to.
 */
package com.github.cyvotia.edit.conversation.agent.rpc.command

import com.github.cyvotia.edit.conversation.agent.rpc.FileInWorkingSet
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.edit.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class EditsConversationCreateCommand(
    @SerializedName("turns")
    val turns: List<Turn>,

    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),

    @SerializedName("workingSet")
    val workingSet: List<FileInWorkingSet> = listOf(),

    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null,

    @SerializedName("userLanguage")
    val userLanguage: String? = null

): JsonRpcCommand<EditsConversationCreateCommandResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<EditsConversationCreateCommandResponse> = EditsConversationCreateCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "editsConversation/create"
    }
}

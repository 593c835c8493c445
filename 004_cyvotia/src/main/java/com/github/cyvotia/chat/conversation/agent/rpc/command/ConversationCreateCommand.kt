/*
 * Describes the JSON-RPC request that starts a conversation from a list of earlier turns. Gson
 * writes each field under its SerializedName key. The command also reports its method name and the
 * class its reply is parsed into.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Only turns is required. The other arguments have defaults that are evaluated for each new
 * instance, so workDoneToken() runs on every construction unless a token is passed. The source
 * defaults to "panel", and both doc and workspaceFolder default to null.
 */
@Suppress("LongParameterList")
internal data class ConversationCreateCommand(
    @SerializedName("turns")
    val turns: List<Turn>,
    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),
    @SerializedName("capabilities")
    val capabilities: Capabilities = Capabilities(),
    @SerializedName("references")
    val references: List<Reference> = listOf(),
    @SerializedName("doc")
    val doc: Document? = null,
    @SerializedName("source")
    val source: String = "panel",
    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null
)  : JsonRpcCommand<ConversationCreateCommandResponse> {

    companion object {
        const val COMMAND_NAME = "conversation/create"
    }

    override fun getCommandName(): String =
        COMMAND_NAME

    override fun getResponseType(): Class<ConversationCreateCommandResponse> =
        ConversationCreateCommandResponse ::class.java
}

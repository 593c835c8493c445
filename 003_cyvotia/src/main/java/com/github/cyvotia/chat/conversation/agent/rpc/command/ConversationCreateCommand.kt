/*
 * Describes the request that starts a conversation from a list of turns, with each property sent
 * under the Gson name in its annotation. The command name and response class tie this request to
 * ConversationCreateCommandResponse.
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
 * Only turns is required. When no token is passed, workDoneToken() runs anew for each instance,
 * source falls back to "panel", and optional fields left out stay null or empty.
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
    val doc: Document? = null,

    @SerializedName("ignoredSkills")
    val ignoredSkills: List<String>? = null,

    @SerializedName("source")
    val source: String = "panel",

    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null,

    /**
     * The user's preferred language for communication.
     */
    @SerializedName("userLanguage")
    val userLanguage: String? = null,

    @SerializedName("model")
    val model: String? = null,

    ) : JsonRpcCommand<ConversationCreateCommandResponse> {

    companion object {
        /**
         * Every instance reports this same name through getCommandName.
         */
        const val COMMAND_NAME = "conversation/create"
    }

    override fun getCommandName(): String =
        COMMAND_NAME

    /**
     * Returns the same class that JsonRpcCommand is typed with, so the two must be changed
     * together.
     */
    override fun getResponseType(): Class<ConversationCreateCommandResponse> =
        ConversationCreateCommandResponse::class.java
}

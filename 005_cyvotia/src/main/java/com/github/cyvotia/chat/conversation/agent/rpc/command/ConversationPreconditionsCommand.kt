/*
 * Describes the JSON-RPC request "conversation/preconditions". Its single field, forceCheck,
 * defaults to false and is serialized under that name. The response is parsed as Preconditions.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationPreconditionsCommand(
    @SerializedName("forceCheck") val forceCheck: Boolean = false,
) : JsonRpcCommand<Preconditions> {
    companion object {
        const val COMMAND_NAME: String = "conversation/preconditions"
    }

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Preconditions> = Preconditions::class.java
}

/*
 * Defines the JSON-RPC command that requests conversation preconditions and expects a
 * Preconditions reply. Gson writes its two flags under the listed names, and both default to false
 * when omitted.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationPreconditionsCommand(
    @SerializedName(value = "forceCheck")
    val forceCheck: Boolean = false,
    @SerializedName(value = "skipAppIdCheck")
    val skipAppIdCheck: Boolean = false
) : JsonRpcCommand<Preconditions> {
    override fun getCommandName(): String =
        COMMAND_NAME

    /**
     * Matches the generic parameter, so the reply class is always Preconditions.
     */
    override fun getResponseType(): Class<Preconditions> =
        Preconditions::class.java

    companion object {
        const val COMMAND_NAME = "conversation/preconditions"
    }
}

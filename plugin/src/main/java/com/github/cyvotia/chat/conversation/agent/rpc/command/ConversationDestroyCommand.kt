/*
 * A JSON-RPC request whose only parameter, conversationId, names the conversation to close; the
 * command name alone picks the agent method.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Ends a conversation; the agent forgets its turns. */
data class ConversationDestroyCommand(
    @SerializedName("conversationId") val conversationId: String,
) : JsonRpcCommand<String> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * Gson decodes the agent's reply as a bare String.
     */
    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/destroy"
    }
}

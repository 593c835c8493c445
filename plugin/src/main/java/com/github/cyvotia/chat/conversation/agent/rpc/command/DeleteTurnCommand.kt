/*
 * Asks to delete one turn, identified by conversationId and turnId, as conversation/turnDelete.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class DeleteTurnCommand(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String
) : JsonRpcCommand<String> {
    companion object {
        const val COMMAND_NAME = "conversation/turnDelete"
    }

    override fun getCommandName(): String = COMMAND_NAME
    /**
     * The reply is decoded as a plain String rather than a structured type.
     */
    override fun getResponseType(): Class<String> = String::class.java
}

/*
 * Asks the agent over JSON-RPC to discard the edits conversation named by editsConversationId.
 */
package com.github.cyvotia.edit.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class EditsConversationDestroyCommand(
    @SerializedName("editsConversationId")
    val editsConversationId: String
): JsonRpcCommand<String> {

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The reply is parsed as a plain String, not a structured object.
     */
    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "editsConversation/destroy"
    }
}

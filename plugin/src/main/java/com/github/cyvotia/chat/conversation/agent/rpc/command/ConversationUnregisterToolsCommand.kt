/*
 * Describes the JSON-RPC request to unregister tools by id, sending the id list under the toolIds
 * key.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationUnregisterToolsCommand(
    @SerializedName("toolIds") val toolIds: List<String>
) : JsonRpcCommand<Array<LanguageModelTool>> {

    override fun getCommandName(): String =
        COMMAND_NAME

    /**
     * The reply is read as an array of LanguageModelTool, using its runtime Java class.
     */
    override fun getResponseType(): Class<Array<LanguageModelTool>> =
        (Array<LanguageModelTool>::class.java)

    companion object {
        const val COMMAND_NAME = "conversation/unregisterTools"
    }
}

/*
 * Wraps a list of tool descriptions as the JSON-RPC request "conversation/registerTools", whose
 * reply is read back as the list of tools the agent registered.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationRegisterToolsCommand(
    @SerializedName("tools")
    val tools: List<LanguageModelTool>,
) : JsonRpcCommand<Array<LanguageModelTool>> {
    override fun getCommandName() = COMMAND_NAME
    /**
     * The RPC layer uses this class to decode the reply.
     */
    override fun getResponseType() = Array<LanguageModelTool>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/registerTools"
    }
}

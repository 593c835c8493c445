package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Turns tools on or off for the agent; answers the tools with their new status. */
data class ConversationUpdateToolsStatusCommand(
    @SerializedName("tools") val tools: List<Map<String, Any>>,
) : JsonRpcCommand<Array<LanguageModelTool>> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Array<LanguageModelTool>> = Array<LanguageModelTool>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/updateToolsStatus"
    }
}

package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Turns tools on or off for the agent, for the chat mode of kind [chatModeKind] or for the custom
 * agent [customChatModeId] (whose file then lists the tools that are on); answers the tools with
 * their new status.
 */
data class ConversationUpdateToolsStatusCommand(
    @SerializedName("tools") val tools: List<Map<String, Any>>,
    @SerializedName("chatModeKind") val chatModeKind: String? = null,
    @SerializedName("customChatModeId") val customChatModeId: String? = null,
) : JsonRpcCommand<Array<LanguageModelTool>> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Array<LanguageModelTool>> = Array<LanguageModelTool>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/updateToolsStatus"
    }
}

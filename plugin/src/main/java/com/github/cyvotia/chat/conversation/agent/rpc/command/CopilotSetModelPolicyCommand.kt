package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Sets the policy of a model, e.g. enables it after the user accepted its terms. */
data class CopilotSetModelPolicyCommand(
    @SerializedName("modelFamily") val modelFamily: String,
    @SerializedName("status") val status: String,
) : JsonRpcCommand<String> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "copilot/setModelPolicy"
    }
}

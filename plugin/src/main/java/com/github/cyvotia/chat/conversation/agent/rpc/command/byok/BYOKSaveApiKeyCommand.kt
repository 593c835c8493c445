/*
 * Builds the JSON-RPC request that stores an API key for a provider, or for one model when modelId
 * is given. The reply is read as a BYOKSaveApiKeyResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Stores the API key of a provider (or of one of its models). */
data class BYOKSaveApiKeyCommand(
    @SerializedName("providerName")
    val providerName: String,
    @SerializedName("apiKey")
    val apiKey: String,
    @SerializedName("modelId")
    val modelId: String? = null,
) : JsonRpcCommand<BYOKSaveApiKeyResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKSaveApiKeyResponse> = BYOKSaveApiKeyResponse::class.java

    companion object {
        /**
         * This is the method name the agent dispatches on, so it must match the agent's name
         * exactly.
         */
        const val COMMAND_NAME = "copilot/byok/saveApiKey"
    }
}

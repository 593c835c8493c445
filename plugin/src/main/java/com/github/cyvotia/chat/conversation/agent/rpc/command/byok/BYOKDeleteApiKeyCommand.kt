/*
 * Builds the JSON-RPC request that deletes a provider's stored API key. The agent's reply is read
 * as a BYOKDeleteApiKeyResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Removes the API key of a provider. */
data class BYOKDeleteApiKeyCommand(
    @SerializedName("providerName")
    val providerName: String,
) : JsonRpcCommand<BYOKDeleteApiKeyResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKDeleteApiKeyResponse> = BYOKDeleteApiKeyResponse::class.java

    companion object {
        /**
         * This is the method name the agent dispatches on, so it must match the agent's name
         * exactly.
         */
        const val COMMAND_NAME = "copilot/byok/deleteApiKey"
    }
}

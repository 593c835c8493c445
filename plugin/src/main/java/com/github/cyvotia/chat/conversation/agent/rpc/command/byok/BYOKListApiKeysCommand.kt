/*
 * Builds the JSON-RPC request that lists stored API keys. Both filters are nullable and have no
 * default, so a caller who wants no filter must pass null explicitly. The reply is read as
 * ApiKeyInfo entries.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Lists the stored API keys, optionally of one provider or model. */
data class BYOKListApiKeysCommand(
    @SerializedName("providerName")
    val providerName: String?,
    @SerializedName("modelId")
    val modelId: String?,
) : JsonRpcCommand<BYOKListApiKeysResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKListApiKeysResponse> = BYOKListApiKeysResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/byok/listApiKeys"
    }
}

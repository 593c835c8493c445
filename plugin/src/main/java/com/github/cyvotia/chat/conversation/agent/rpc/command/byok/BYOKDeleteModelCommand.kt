/*
 * Builds the JSON-RPC request that deletes one model, named by its provider and model id together.
 * The reply is read as a BYOKDeleteModelResponse, whose success flag reports the outcome.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Removes a bring-your-own-key model. */
data class BYOKDeleteModelCommand(
    @SerializedName("providerName")
    val providerName: String,
    @SerializedName("modelId")
    val modelId: String,
) : JsonRpcCommand<BYOKDeleteModelResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKDeleteModelResponse> = BYOKDeleteModelResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/byok/deleteModel"
    }
}

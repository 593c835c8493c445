/*
 * Builds the JSON-RPC request that adds or updates a bring-your-own-key model. The caller must set
 * isRegistered and isCustomModel, since they have no defaults. The deployment URL, API key and
 * capabilities default to null, so the same command can save a model without a key. The reply is
 * read as a BYOKSaveModelResponse, whose success flag reports the outcome.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Adds or updates a bring-your-own-key model (and its API key). */
data class BYOKSaveModelCommand(
    @SerializedName("providerName")
    val providerName: String,
    @SerializedName("modelId")
    val modelId: String,
    @SerializedName("isRegistered")
    val isRegistered: Boolean,
    @SerializedName("isCustomModel")
    val isCustomModel: Boolean,
    @SerializedName("deploymentUrl")
    val deploymentUrl: String? = null,
    @SerializedName("apiKey")
    val apiKey: String? = null,
    @SerializedName("modelCapabilities")
    val modelCapabilities: BYOKModelCapabilities? = null,
) : JsonRpcCommand<BYOKSaveModelResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKSaveModelResponse> = BYOKSaveModelResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/byok/saveModel"
    }
}

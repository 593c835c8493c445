package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.google.gson.annotations.SerializedName

/** A bring-your-own-key model as the agent lists it: provider, id, whether it is registered for use, custom or listed, and its capabilities. */
data class BYOKModel(
    @SerializedName("modelId") val modelId: String,
    @SerializedName("providerName") val providerName: String,
    @SerializedName("isRegistered") val isRegistered: Boolean = false,
    @SerializedName("isCustomModel") val isCustomModel: Boolean = false,
    @SerializedName("deploymentUrl") val deploymentUrl: String? = null,
    @SerializedName("modelCapabilities") val modelCapabilities: BYOKModelCapabilities? = null,
) {
    companion object {
        /** The form the add-model dialog fills in: a model it configured and enabled is registered. */
        operator fun invoke(
        id: String,
        providerId: String,
        configured: Boolean,
        enabled: Boolean,
        deploymentUrl: String?,
        capabilities: BYOKModelCapabilities?,
    ): BYOKModel = BYOKModel(
            modelId = id, providerName = providerId, isRegistered = configured && enabled,
            isCustomModel = true, deploymentUrl = deploymentUrl, modelCapabilities = capabilities,
        )
    }
}

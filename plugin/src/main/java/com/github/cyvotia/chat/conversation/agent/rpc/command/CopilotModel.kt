/*
 * Describes one model as received in JSON, covering its identity, policy, billing, capabilities
 * and provider. The helper methods answer simple questions from these fields without storing
 * anything else.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Because scopes is an Array, the generated equals and hashCode compare it by reference, so two
 * models with equal but separate arrays are unequal.
 */
data class CopilotModel(
    @SerializedName("modelFamily")
    val modelFamily: String,
    @SerializedName("modelName")
    val modelName: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("modelPolicy")
    val modelPolicy: CopilotModelPolicy?,
    @SerializedName("scopes")
    val scopes: Array<String>,
    @SerializedName("preview")
    val preview: Boolean,
    @SerializedName("isChatDefault")
    val isChatDefault: Boolean,
    @SerializedName("isChatFallback")
    val isChatFallback: Boolean,
    @SerializedName("capabilities")
    val capabilities: CopilotModelCapabilities,
    @SerializedName("billing")
    val billing: CopilotModelBilling?,
    @SerializedName("providerName")
    val providerName: String?,
    @SerializedName("byokCapabilities")
    val byokCapabilities: BYOKModelCapabilities?,
    @SerializedName("degradationReason")
    val degradationReason: String? = null
) {
    /**
     * String conversion yields only modelName, not the id or family.
     */
    override fun toString(): String = modelName

    /**
     * Reads capabilities.supports.vision directly, since capabilities is non-null in the type.
     */
    fun supportsVision(): Boolean = capabilities.supports.vision

    /**
     * A model counts as BYOK exactly when providerName is present; byokCapabilities is not
     * consulted.
     */
    fun isBYOK(): Boolean = providerName != null

    companion object {
        /** Model family identifier for the "Auto" model. */
        const val AUTO_MODEL_FAMILY = "auto"
    }
}

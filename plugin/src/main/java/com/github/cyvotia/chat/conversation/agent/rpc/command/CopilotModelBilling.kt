package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** How a model is billed: premium or not, and the request multiplier (0.0 = included). */
data class CopilotModelBilling(
    @SerializedName("isPremium") val isPremium: Boolean,
    @SerializedName("multiplier") val multiplier: Double? = null,
)

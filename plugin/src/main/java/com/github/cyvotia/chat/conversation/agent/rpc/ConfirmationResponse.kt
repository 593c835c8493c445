package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** The user's answer (state "accepted" or "dismissed") to an agent's confirmation request. */
data class ConfirmationResponse(
    @SerializedName("agentSlug") val agentSlug: String,
    @SerializedName("state") val state: String,
    @SerializedName("confirmation") val confirmation: Any? = null,
)

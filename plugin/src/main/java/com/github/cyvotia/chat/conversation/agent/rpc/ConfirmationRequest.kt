package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** An agent's question to the user before it goes on; the answer is sent back as a ConfirmationResponse. */
data class ConfirmationRequest(
    @SerializedName("agentSlug") val agentSlug: String,
    @SerializedName("title") val title: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("confirmation") val confirmation: Any? = null,
)

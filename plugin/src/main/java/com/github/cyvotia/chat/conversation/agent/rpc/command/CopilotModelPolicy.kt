package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The organisation policy of a model: its state ("enabled", "disabled", "unconfigured") and the terms to accept. */
data class CopilotModelPolicy(
    @SerializedName("state") val state: String,
    @SerializedName("terms") val terms: String? = null,
)

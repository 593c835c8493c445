package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** A stored API key, named by its provider (and model); the key itself is not sent. */
data class ApiKeyInfo(
    @SerializedName("providerName")
    val providerName: String,
    @SerializedName("modelId")
    val modelId: String? = null,
)

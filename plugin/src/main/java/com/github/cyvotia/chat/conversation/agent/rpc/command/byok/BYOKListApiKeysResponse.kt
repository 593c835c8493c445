package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** The stored API keys. */
data class BYOKListApiKeysResponse(
    @SerializedName("apiKeys")
    val apiKeys: List<ApiKeyInfo>,
)

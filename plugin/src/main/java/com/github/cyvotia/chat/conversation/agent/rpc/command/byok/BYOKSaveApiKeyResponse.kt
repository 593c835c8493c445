package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** The agent's answer to [BYOKSaveApiKeyCommand]. */
data class BYOKSaveApiKeyResponse(
    @SerializedName("success")
    val success: Boolean,
)

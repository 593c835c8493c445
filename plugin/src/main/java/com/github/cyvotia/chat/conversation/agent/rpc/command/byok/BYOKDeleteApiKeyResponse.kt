package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** The agent's answer to [BYOKDeleteApiKeyCommand]. */
data class BYOKDeleteApiKeyResponse(
    @SerializedName("success")
    val success: Boolean,
)

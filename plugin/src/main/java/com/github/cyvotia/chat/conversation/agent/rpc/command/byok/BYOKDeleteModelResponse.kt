package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** The agent's answer to [BYOKDeleteModelCommand]. */
data class BYOKDeleteModelResponse(
    @SerializedName("success")
    val success: Boolean,
)

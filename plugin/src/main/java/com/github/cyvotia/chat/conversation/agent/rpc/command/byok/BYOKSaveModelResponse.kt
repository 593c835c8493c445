package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** The agent's answer to [BYOKSaveModelCommand]. */
data class BYOKSaveModelResponse(
    @SerializedName("success")
    val success: Boolean,
)

package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/** The bring-your-own-key models. */
data class BYOKListModelsResponse(
    @SerializedName("models")
    val models: List<BYOKModel>,
)

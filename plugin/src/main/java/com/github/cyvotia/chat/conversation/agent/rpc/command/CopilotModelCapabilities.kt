package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** What a model can do, as the model list reports it. */
data class CopilotModelCapabilities(
    @SerializedName("supports") val supports: CopilotModelCapabilitiesSupports,
)

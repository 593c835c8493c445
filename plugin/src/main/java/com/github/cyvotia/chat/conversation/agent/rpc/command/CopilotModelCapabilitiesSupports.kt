package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The features a model supports; vision = it accepts images. */
data class CopilotModelCapabilitiesSupports(
    @SerializedName("vision") val vision: Boolean = false,
)

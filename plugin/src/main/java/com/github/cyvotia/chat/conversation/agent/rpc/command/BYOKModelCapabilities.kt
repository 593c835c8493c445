package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The capabilities of a bring-your-own-key model: display name, token limits, tool calling and vision. */
data class BYOKModelCapabilities(
    @SerializedName("name") val name: String,
    @SerializedName("maxInputTokens") val maxInputTokens: Int? = null,
    @SerializedName("maxOutputTokens") val maxOutputTokens: Int? = null,
    @SerializedName("toolCalling") val toolCalling: Boolean = false,
    @SerializedName("vision") val vision: Boolean = false,
) {
    constructor(name: String, supportsToolCall: Boolean, supportsVision: Boolean) :
        this(name, null, null, supportsToolCall, supportsVision)
}

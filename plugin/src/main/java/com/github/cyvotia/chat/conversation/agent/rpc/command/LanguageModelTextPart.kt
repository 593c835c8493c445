package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** A piece of text in a tool's result, as the language model reads it. */
data class LanguageModelTextPart(
    @SerializedName("value") val value: String,
)

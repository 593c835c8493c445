package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** A span of a document between two positions (line and character, zero based). */
data class Range(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position,
)

package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.google.gson.annotations.SerializedName

/** A span of a reviewed document (start and end position). */
data class Selection(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position,
)

/*
 * A line and character pair, serialized by Gson under matching keys.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int
)

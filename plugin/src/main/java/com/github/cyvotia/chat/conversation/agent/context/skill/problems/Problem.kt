/*
 * Holds a message and its rpc `Range`; Gson reads and writes them under the keys `message` and
 * `range`.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.chat.conversation.agent.rpc.Range
import com.google.gson.annotations.SerializedName

data class Problem(
    @SerializedName("message")
    val message: String,

    @SerializedName("range")
    val range: Range
)

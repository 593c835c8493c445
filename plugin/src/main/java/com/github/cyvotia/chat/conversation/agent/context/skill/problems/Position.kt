/*
 * A line and character pair whose Gson keys are pinned to these exact names.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line")
    val line: Int,

    @SerializedName("character")
    val character: Int
)

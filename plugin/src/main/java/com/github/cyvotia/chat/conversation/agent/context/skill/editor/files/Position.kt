/*
 * A line and character pair that Gson serializes under names matching its fields.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line")
    val line: Int,

    @SerializedName("character")
    val character: Int
)

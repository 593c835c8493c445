package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a position in a file.
 */
data class Position(
    @SerializedName("line") val line: Int,
    @SerializedName("character") val character: Int
)

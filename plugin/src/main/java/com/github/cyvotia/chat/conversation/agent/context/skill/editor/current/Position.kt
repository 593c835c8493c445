package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.google.gson.annotations.SerializedName

/** A place in a document: zero-based line and character within the line. */
data class Position(
    @SerializedName("line") val line: Int,
    @SerializedName("character") val character: Int,
)
